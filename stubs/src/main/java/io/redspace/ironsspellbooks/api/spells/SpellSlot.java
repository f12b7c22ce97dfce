// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: one spell at a level in a spell container.
package io.redspace.ironsspellbooks.api.spells;

public final class SpellSlot {
    private final SpellData spellData;
    private final AbstractSpell spell;
    private final int level;

    public SpellSlot(AbstractSpell spell, int level) {
        this.spell = spell;
        this.level = level;
        this.spellData = new SpellData(spell, level);
    }

    public AbstractSpell getSpell() {
        return spell;
    }

    public int getLevel() {
        return level;
    }

    public SpellData spellData() {
        return spellData;
    }
}
