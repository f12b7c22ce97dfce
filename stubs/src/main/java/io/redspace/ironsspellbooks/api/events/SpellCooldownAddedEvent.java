// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: posted when a cast puts its spell on cooldown; Pre lets listeners change the length.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public abstract class SpellCooldownAddedEvent extends Event {
    private final AbstractSpell spell;
    private final LivingEntity entity;
    protected int effectiveCooldown;

    protected SpellCooldownAddedEvent(AbstractSpell spell, LivingEntity entity, int effectiveCooldown) {
        this.spell = spell;
        this.entity = entity;
        this.effectiveCooldown = effectiveCooldown;
    }

    public AbstractSpell getSpell() {
        return spell;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    /** In ticks. */
    public int getEffectiveCooldown() {
        return effectiveCooldown;
    }

    public static class Pre extends SpellCooldownAddedEvent {
        public Pre(AbstractSpell spell, LivingEntity entity, int effectiveCooldown) {
            super(spell, entity, effectiveCooldown);
        }

        public void setEffectiveCooldown(int effectiveCooldown) {
            this.effectiveCooldown = effectiveCooldown;
        }
    }
}
