// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: posted when an entity casts a spell; cancelling stops the cast, and listeners may change the mana cost.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Takes any LivingEntity as the caster in this stub, whereas Iron's own SpellOnCastEvent is a
 * PlayerEvent and is posted only for players.
 */
public class SpellOnCastEvent extends Event implements ICancellableEvent {
    private final LivingEntity entity;
    private final String spellId;
    private final int spellLevel;
    private int manaCost;
    private final SchoolType schoolType;
    private final CastSource castSource;

    public SpellOnCastEvent(LivingEntity entity, String spellId, int spellLevel, int manaCost,
                            SchoolType schoolType, CastSource castSource) {
        this.entity = entity;
        this.spellId = spellId;
        this.spellLevel = spellLevel;
        this.manaCost = manaCost;
        this.schoolType = schoolType;
        this.castSource = castSource;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public String getSpellId() {
        return spellId;
    }

    public int getSpellLevel() {
        return spellLevel;
    }

    public int getManaCost() {
        return manaCost;
    }

    public void setManaCost(int manaCost) {
        this.manaCost = manaCost;
    }

    public SchoolType getSchoolType() {
        return schoolType;
    }

    public CastSource getCastSource() {
        return castSource;
    }
}
