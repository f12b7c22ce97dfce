// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: the spells a stack holds, and the lookups on stacks.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.capabilities.magic.SpellContainer;
import io.redspace.ironsspellbooks.registries.ComponentRegistry;
import net.minecraft.world.item.ItemStack;

import java.util.List;

public interface ISpellContainer {
    List<SpellSlot> getActiveSpells();

    int getActiveSpellCount();

    int getMaxSpellCount();

    SpellSlot getSpellAtIndex(int index);

    static boolean isSpellContainer(ItemStack stack) {
        return stack != null && stack.has(ComponentRegistry.SPELL_CONTAINER);
    }

    /** The stack's container; null when it has none. */
    static ISpellContainer get(ItemStack stack) {
        return stack.get(ComponentRegistry.SPELL_CONTAINER);
    }

    static void set(ItemStack stack, ISpellContainer container) {
        stack.set(ComponentRegistry.SPELL_CONTAINER, container);
    }

    /** A one-spell container as a scroll holds it. */
    static ISpellContainer createScrollContainer(AbstractSpell spell, int level, ItemStack stack) {
        return new SpellContainer(1, List.of(new SpellSlot(spell, level)));
    }
}
