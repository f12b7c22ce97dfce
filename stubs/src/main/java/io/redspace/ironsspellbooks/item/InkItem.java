// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: the ink of a rarity, used to craft scrolls of that rarity.
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.registries.ItemRegistry;
import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class InkItem extends Item {
    public InkItem() {
        super(new Item.Properties());
    }

    /** The ink's fluid in the alchemist cauldron; the stand-in has no ink fluids. */
    public Holder<Fluid> fluid() {
        return Holder.direct(Fluids.EMPTY);
    }

    public static InkItem getInkForRarity(SpellRarity rarity) {
        return switch (rarity) {
            case COMMON -> ItemRegistry.INK_COMMON.get();
            case UNCOMMON -> ItemRegistry.INK_UNCOMMON.get();
            case RARE -> ItemRegistry.INK_RARE.get();
            case EPIC -> ItemRegistry.INK_EPIC.get();
            case LEGENDARY -> ItemRegistry.INK_LEGENDARY.get();
        };
    }
}
