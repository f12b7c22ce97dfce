// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: a spell book with a number of spell slots, optionally holding preset spells.
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.api.spells.IPresetSpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.capabilities.magic.SpellContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.function.Supplier;

public class SpellBook extends Item implements IPresetSpellContainer {
    private final int maxSpellSlots;
    private final Supplier<List<SpellSlot>> preset;

    public SpellBook(int maxSpellSlots) {
        this(maxSpellSlots, List::of);
    }

    public SpellBook(int maxSpellSlots, Supplier<List<SpellSlot>> preset) {
        super(new Item.Properties().stacksTo(1));
        this.maxSpellSlots = maxSpellSlots;
        this.preset = preset;
    }

    @Override
    public void initializeSpellContainer(ItemStack stack) {
        if (!ISpellContainer.isSpellContainer(stack)) {
            ISpellContainer.set(stack, new SpellContainer(maxSpellSlots, preset.get()));
        }
    }
}
