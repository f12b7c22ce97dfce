// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: cooldown maths.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import net.minecraft.world.entity.LivingEntity;

public final class MagicManager {
    private MagicManager() {
    }

    /** The spell's cooldown in ticks after the entity's cooldown reduction (1 is none, 2 is all of it). */
    public static int getEffectiveSpellCooldown(AbstractSpell spell, LivingEntity entity, CastSource castSource) {
        double reduction = entity.getAttributeValue(AttributeRegistry.COOLDOWN_REDUCTION);
        return (int) Math.round(spell.getSpellCooldown() * Math.max(0, 2 - reduction));
    }
}
