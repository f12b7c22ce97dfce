// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: posted when a spell summons a creature for its caster.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public class SpellSummonEvent<T extends Entity> extends Event {
    private final LivingEntity caster;
    private final T creature;

    public SpellSummonEvent(LivingEntity caster, T creature) {
        this.caster = caster;
        this.creature = creature;
    }

    public LivingEntity getCaster() {
        return caster;
    }

    public T getCreature() {
        return creature;
    }
}
