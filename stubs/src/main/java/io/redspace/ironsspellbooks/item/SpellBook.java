// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: a spell book with a number of spell slots, optionally holding preset spells; a curio granting max mana in the spellbook slot.
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.IPresetSpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.capabilities.magic.SpellContainer;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class SpellBook extends Item implements IPresetSpellContainer, ICurioItem {
    private final int maxSpellSlots;
    private final int maxMana;
    private final Supplier<List<SpellSlot>> preset;

    public SpellBook(int maxSpellSlots) {
        this(maxSpellSlots, 0, List::of);
    }

    /** A book worn in the Curios spellbook slot adds maxMana to the wearer's max mana. */
    public SpellBook(int maxSpellSlots, int maxMana, Supplier<List<SpellSlot>> preset) {
        super(new Item.Properties().stacksTo(1));
        this.maxSpellSlots = maxSpellSlots;
        this.maxMana = maxMana;
        this.preset = preset;
    }

    @Override
    public Map<Holder<Attribute>, AttributeModifier> getAttributeModifiers(SlotContext slotContext, ResourceLocation id, ItemStack stack) {
        return maxMana <= 0 ? Map.of() : Map.<Holder<Attribute>, AttributeModifier>of(AttributeRegistry.MAX_MANA,
                new AttributeModifier(id, maxMana, AttributeModifier.Operation.ADD_VALUE));
    }

    @Override
    public void initializeSpellContainer(ItemStack stack) {
        if (!ISpellContainer.isSpellContainer(stack)) {
            ISpellContainer.set(stack, new SpellContainer(maxSpellSlots, preset.get()));
        }
    }
}
