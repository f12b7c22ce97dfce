// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: posted before a spell hurts an entity; listeners may change the amount.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.damage.SpellDamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public class SpellDamageEvent extends Event {
    private final LivingEntity entity;
    private final SpellDamageSource spellDamageSource;
    private float amount;

    public SpellDamageEvent(LivingEntity entity, float amount, SpellDamageSource spellDamageSource) {
        this.entity = entity;
        this.amount = amount;
        this.spellDamageSource = spellDamageSource;
    }

    /** The entity being hurt. */
    public LivingEntity getEntity() {
        return entity;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public SpellDamageSource getSpellDamageSource() {
        return spellDamageSource;
    }
}
