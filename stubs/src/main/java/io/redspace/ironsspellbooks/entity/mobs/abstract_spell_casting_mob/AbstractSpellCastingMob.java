// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: the base of Iron's spell-casting mobs, casting their spell at their target.
package io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob;

import io.redspace.ironsspellbooks.api.entity.IMagicEntity;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class AbstractSpellCastingMob extends PathfinderMob implements IMagicEntity {
    /** Ticks between two casts. */
    private static final int CAST_INTERVAL = 40;

    protected AbstractSpellCastingMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** The spell it casts; none for a mob that fights otherwise. */
    protected AbstractSpell castingSpell() {
        return SpellRegistry.none();
    }

    /** Casts its spell at a living target within follow range, through the spell's cast path. */
    @Override
    public void tick() {
        super.tick();
        LivingEntity target = getTarget();
        if (!level().isClientSide() && tickCount % CAST_INTERVAL == 0 && castingSpell().isEnabled()
                && target != null && target.isAlive() && distanceTo(target) <= getAttributeValue(Attributes.FOLLOW_RANGE)) {
            castingSpell().cast(this, 1, CastSource.MOB, target);
        }
    }
}
