// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: a spell with its school, rarity, levels, cast type, mana, cooldown, and one cast path that posts Iron's events.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.events.ModifySpellLevelEvent;
import io.redspace.ironsspellbooks.api.events.SpellCooldownAddedEvent;
import io.redspace.ironsspellbooks.api.events.SpellDamageEvent;
import io.redspace.ironsspellbooks.api.events.SpellHealEvent;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;
import io.redspace.ironsspellbooks.config.ServerConfigs;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;
import io.redspace.ironsspellbooks.network.SyncManaPacket;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import javax.annotation.Nullable;
import java.util.List;

/**
 * Every spell of the stand-in is one of these, set up by {@link io.redspace.ironsspellbooks.api.registry.SpellRegistry}.
 * A spell either hurts its target, heals (its target or the caster), or has no effect the host models.
 */
public abstract class AbstractSpell {
    private final ResourceLocation id;
    @Nullable
    private final SchoolType school;
    private final SpellRarity minRarity;
    private final int maxLevel;
    private final CastType castType;
    private final int baseManaCost;
    private final int manaCostPerLevel;
    private final int cooldown;
    private final int castTime;
    private final float basePower;
    private final float powerPerLevel;
    private final boolean heals;

    /**
     * @param cooldown   ticks
     * @param castTime   ticks of wind-up (LONG) or hold (CONTINUOUS); 0 for INSTANT
     * @param basePower  damage or healing at level 1, before spell power; 0 for no effect
     */
    protected AbstractSpell(ResourceLocation id, @Nullable SchoolType school, SpellRarity minRarity, int maxLevel,
                            CastType castType, int baseManaCost, int manaCostPerLevel, int cooldown, int castTime,
                            float basePower, float powerPerLevel, boolean heals) {
        this.id = id;
        this.school = school;
        this.minRarity = minRarity;
        this.maxLevel = maxLevel;
        this.castType = castType;
        this.baseManaCost = baseManaCost;
        this.manaCostPerLevel = manaCostPerLevel;
        this.cooldown = cooldown;
        this.castTime = castTime;
        this.basePower = basePower;
        this.powerPerLevel = powerPerLevel;
        this.heals = heals;
    }

    /* ---------------- identity ---------------- */

    public ResourceLocation getSpellResource() {
        return id;
    }

    /** "irons_spellbooks:fireball". */
    public String getSpellId() {
        return id.toString();
    }

    /** The translation key of the name, "spell.irons_spellbooks.fireball". */
    public String getComponentId() {
        return "spell." + id.getNamespace() + "." + id.getPath();
    }

    public MutableComponent getDisplayName(@Nullable Player player) {
        return Component.translatable(getComponentId());
    }

    public ResourceLocation getSpellIconResource() {
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/gui/spell_icons/" + id.getPath() + ".png");
    }

    @Nullable
    public SchoolType getSchoolType() {
        return school;
    }

    public CastType getCastType() {
        return castType;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean allowLooting() {
        return isEnabled();
    }

    public boolean allowCrafting() {
        return isEnabled();
    }

    /** Whether the player is kept from seeing the spell's numbers; never in the stand-in. */
    public boolean obfuscateStats(@Nullable Player player) {
        return false;
    }

    /* ---------------- levels and rarity ---------------- */

    public int getMinLevel() {
        return 1;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMaxRarity() {
        return SpellRarity.LEGENDARY.getValue();
    }

    /**
     * The rarity of a level: the levels 1..max are spread over the rarities from the spell's minimum up to
     * legendary, in the proportions of the rarity config (common 30%, uncommon 25%, rare 20%, epic 15%,
     * legendary 10% by default). Level 1 is the minimum rarity and the top level is legendary.
     */
    public SpellRarity getRarity(int level) {
        int min = minRarity.getValue();
        int max = getMaxRarity();
        if (maxLevel <= 1 || min >= max) return SpellRarity.values()[min];
        List<? extends Double> shares = ServerConfigs.RARITY_CONFIG.get();
        double total = 0;
        for (int r = min; r <= max; r++) total += shares.get(r);
        double f = (Math.max(1, Math.min(maxLevel, level)) - 1) / (double) (maxLevel - 1);
        double cumulative = 0;
        for (int r = min; r < max; r++) {
            cumulative += shares.get(r) / total;
            if (f < cumulative) return SpellRarity.values()[r];
        }
        return SpellRarity.LEGENDARY;
    }

    /** The lowest level of at least that rarity. */
    public int getMinLevelForRarity(SpellRarity rarity) {
        for (int level = getMinLevel(); level <= maxLevel; level++) {
            if (getRarity(level).getValue() >= rarity.getValue()) return level;
        }
        return maxLevel;
    }

    /** The level the entity casts at: the base level plus whatever ModifySpellLevelEvent listeners add. */
    public int getLevelFor(int level, @Nullable LivingEntity caster) {
        return NeoForge.EVENT_BUS.post(new ModifySpellLevelEvent(this, caster, level)).getLevel();
    }

    /* ---------------- numbers ---------------- */

    public int getManaCost(int level) {
        return (int) Math.round((baseManaCost + manaCostPerLevel * (level - 1))
                * ServerConfigs.getSpellConfig(this).manaMultiplier());
    }

    /** In ticks, before cooldown reduction. */
    public int getSpellCooldown() {
        return cooldown;
    }

    /** The cast time in ticks after the entity's cast time reduction (1 is none, 2 is all of it). */
    public int getEffectiveCastTime(int level, @Nullable LivingEntity entity) {
        double reduction = entity == null ? 1 : entity.getAttributeValue(AttributeRegistry.CAST_TIME_REDUCTION);
        return (int) Math.round(castTime * Math.max(0, 2 - reduction));
    }

    /** Damage or healing at the level, times the caster's power in the spell's school. */
    private float power(int level, @Nullable LivingEntity caster) {
        double power = caster == null || school == null ? 1 : school.getPowerFor(caster);
        return (float) ((basePower + powerPerLevel * (level - 1)) * power
                * ServerConfigs.getSpellConfig(this).powerMultiplier());
    }

    /** The spell's own lines for its card: the damage or healing at that level. */
    public List<MutableComponent> getUniqueInfo(int level, @Nullable LivingEntity caster) {
        if (basePower <= 0) return List.of();
        String amount = String.format(java.util.Locale.ROOT, "%.1f", power(level, caster));
        return List.of(Component.translatable(heals ? "ui.irons_spellbooks.healing" : "ui.irons_spellbooks.damage", amount));
    }

    /* ---------------- casting ---------------- */

    /**
     * Makes {@code caster} cast this spell at {@code baseLevel}, as Iron's does when a spell goes off:
     * <ol>
     * <li>a player casting from a spell book, scroll or sword is refused while the spell is on cooldown;</li>
     * <li>the level is worked out through {@link ModifySpellLevelEvent};</li>
     * <li>a player casting from a spell book or sword (not in creative) is refused without the mana;</li>
     * <li>{@link SpellOnCastEvent} is posted; cancelling it stops the cast, and the mana cost it ends
     * with is taken (and synced to that player's client);</li>
     * <li>a hurting spell posts {@link SpellDamageEvent} and then hurts {@code target} with a
     * {@link SpellDamageSource} for the event's amount (no target, no damage); a healing spell posts
     * {@link SpellHealEvent} and heals {@code target}, or the caster when there is none;</li>
     * <li>a player casting from a spell book, scroll or sword gets the cooldown, after
     * {@link SpellCooldownAddedEvent.Pre}.</li>
     * </ol>
     * A continuous spell is being cast (MagicData.isCasting) while the events run.
     *
     * @return whether the spell was cast
     */
    public boolean cast(LivingEntity caster, int baseLevel, CastSource source, @Nullable LivingEntity target) {
        MagicData magic = MagicData.getPlayerMagicData(caster);
        long now = caster.level().getGameTime();
        boolean player = caster instanceof Player;
        boolean cooldowns = player && (source == CastSource.SPELLBOOK || source == CastSource.SCROLL
                || source == CastSource.SWORD);
        boolean paysMana = player && (source == CastSource.SPELLBOOK || source == CastSource.SWORD)
                && !((Player) caster).getAbilities().instabuild;
        if (cooldowns && magic.isOnCooldown(this, now)) return false;

        int level = getLevelFor(baseLevel, caster);
        int manaCost = getManaCost(level);
        if (paysMana && magic.getMana() < manaCost) return false;

        if (castType == CastType.CONTINUOUS) magic.initiateCast(this, getEffectiveCastTime(level, caster));
        try {
            SpellOnCastEvent onCast = NeoForge.EVENT_BUS.post(
                    new SpellOnCastEvent(caster, getSpellId(), level, manaCost, school, source));
            if (onCast.isCanceled()) return false;
            if (paysMana) {
                magic.setMana(Math.max(0, magic.getMana() - Math.max(0, onCast.getManaCost())));
                if (caster instanceof ServerPlayer serverPlayer) {
                    PacketDistributor.sendToPlayer(serverPlayer, new SyncManaPacket(magic));
                }
            }

            if (basePower > 0 && heals) {
                LivingEntity healed = target == null ? caster : target;
                SpellHealEvent heal = NeoForge.EVENT_BUS.post(
                        new SpellHealEvent(caster, power(level, caster), school));
                healed.heal(heal.getHealAmount());
            } else if (basePower > 0 && target != null) {
                SpellDamageSource damageSource = SpellDamageSource.source(caster, this);
                SpellDamageEvent damage = NeoForge.EVENT_BUS.post(
                        new SpellDamageEvent(target, power(level, caster), damageSource));
                target.hurt(damageSource, damage.getAmount());
            }

            if (cooldowns) {
                SpellCooldownAddedEvent.Pre pre = NeoForge.EVENT_BUS.post(new SpellCooldownAddedEvent.Pre(
                        this, caster, MagicManager.getEffectiveSpellCooldown(this, caster, source)));
                magic.addCooldown(this, now + Math.max(0, pre.getEffectiveCooldown()));
            }
            return true;
        } finally {
            if (castType == CastType.CONTINUOUS) magic.resetCastingState();
        }
    }

    @Override
    public String toString() {
        return getSpellId();
    }
}
