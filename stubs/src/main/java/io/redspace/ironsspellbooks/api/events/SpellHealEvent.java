// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: posted when a spell heals an entity.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.SchoolType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public class SpellHealEvent extends Event {
    private final LivingEntity entity;
    private final float healAmount;
    private final SchoolType schoolType;

    public SpellHealEvent(LivingEntity castingEntity, float healAmount, SchoolType schoolType) {
        this.entity = castingEntity;
        this.healAmount = healAmount;
        this.schoolType = schoolType;
    }

    /** The caster. */
    public LivingEntity getEntity() {
        return entity;
    }

    public float getHealAmount() {
        return healAmount;
    }

    public SchoolType getSchoolType() {
        return schoolType;
    }
}
