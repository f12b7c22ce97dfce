// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: damage dealt by a spell, naming the spell.
package io.redspace.ironsspellbooks.damage;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.damagesource.DamageSource;

public class SpellDamageSource extends DamageSource {
    private final AbstractSpell spell;

    protected SpellDamageSource(Entity directEntity, Entity causingEntity, AbstractSpell spell) {
        super(spell.getSchoolType() == null
                ? causingEntity.damageSources().magic().typeHolder()
                : causingEntity.damageSources().source(spell.getSchoolType().getDamageType()).typeHolder(),
                directEntity, causingEntity);
        this.spell = spell;
    }

    /** Damage of the spell's school's damage type by {@code attacker} with {@code spell}. */
    public static SpellDamageSource source(Entity attacker, AbstractSpell spell) {
        return new SpellDamageSource(attacker, attacker, spell);
    }

    public AbstractSpell spell() {
        return spell;
    }
}
