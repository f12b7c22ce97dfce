// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: the spells held by a scroll or spell book stack.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;

import java.util.List;

public class SpellContainer implements ISpellContainer {
    private final int maxSpells;
    private final List<SpellSlot> spells;

    public SpellContainer(int maxSpells, List<SpellSlot> spells) {
        this.maxSpells = maxSpells;
        this.spells = List.copyOf(spells);
    }

    @Override
    public List<SpellSlot> getActiveSpells() {
        return spells;
    }

    @Override
    public int getActiveSpellCount() {
        return spells.size();
    }

    @Override
    public int getMaxSpellCount() {
        return maxSpells;
    }

    @Override
    public SpellSlot getSpellAtIndex(int index) {
        return spells.get(index);
    }
}
