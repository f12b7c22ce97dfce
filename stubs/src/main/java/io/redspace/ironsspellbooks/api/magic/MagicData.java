// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: an entity's mana, casting state and cooldowns, kept in memory per entity.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import net.minecraft.world.entity.LivingEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class MagicData {
    private static final Map<LivingEntity, MagicData> DATA = new WeakHashMap<>();

    private float mana;
    private String castingSpellId = "";
    private int castDuration;
    private int castDurationRemaining;
    /** Spell id to the game time its cooldown ends. */
    private final Map<String, Long> cooldowns = new HashMap<>();

    private MagicData(float mana) {
        this.mana = mana;
    }

    /** The entity's data, made with full mana (its max_mana attribute) on first use. */
    public static MagicData getPlayerMagicData(LivingEntity entity) {
        return DATA.computeIfAbsent(entity,
                e -> new MagicData((float) e.getAttributeValue(AttributeRegistry.MAX_MANA)));
    }

    public float getMana() {
        return mana;
    }

    public void setMana(float mana) {
        this.mana = mana;
    }

    public boolean isCasting() {
        return !castingSpellId.isEmpty();
    }

    /** The id of the spell being cast, "" when none. */
    public String getCastingSpellId() {
        return castingSpellId;
    }

    public int getCastDuration() {
        return castDuration;
    }

    public int getCastDurationRemaining() {
        return castDurationRemaining;
    }

    public void initiateCast(AbstractSpell spell, int castDuration) {
        this.castingSpellId = spell.getSpellId();
        this.castDuration = castDuration;
        this.castDurationRemaining = castDuration;
    }

    public void resetCastingState() {
        this.castingSpellId = "";
        this.castDuration = 0;
        this.castDurationRemaining = 0;
    }

    public boolean isOnCooldown(AbstractSpell spell, long gameTime) {
        return cooldowns.getOrDefault(spell.getSpellId(), Long.MIN_VALUE) > gameTime;
    }

    public void addCooldown(AbstractSpell spell, long untilGameTime) {
        cooldowns.put(spell.getSpellId(), untilGameTime);
    }
}
