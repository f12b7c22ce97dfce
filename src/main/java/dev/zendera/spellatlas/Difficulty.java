/*
 * Scores how strong each player has become from spell power, defence, atlas progress and gear, and
 * uses that score to strengthen hostile mobs that spawn near players. power() builds the score and
 * caches it per player in POWER and POWER_AT for 100 ticks. onJoin averages the scores of nearby
 * players, turns the average into a tier, may roll an elite, stores a Scale on the mob and adds
 * health and damage modifiers. The spell damage, spell level, experience and death handlers read
 * that stored Scale back to boost the mob's spells and the killer's rewards, and the server tick
 * pushes each player's score to their client.
 */
package dev.zendera.spellatlas;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.redspace.ironsspellbooks.api.events.ModifySpellLevelEvent;
import io.redspace.ironsspellbooks.api.events.SpellDamageEvent;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Adaptive difficulty: hostile mobs are scaled to the power of the players near them when they
 * spawn, and this class also computes that player power.
 */
public final class Difficulty {
    private Difficulty() {}

    /** How strong the player has become, 0-100. */
    public static int score(double spells, double defence, double atlas, double gear) {
        // Each input is clamped to 0..1 before it is weighted by Balance, and the rounded total is
        // capped at 100, so an input of 1.4 counts the same as 1.
        return (int) Math.min(100, Math.round(
            clamp(spells) * Balance.d("difficulty.weightSpells")
            + clamp(defence) * Balance.d("difficulty.weightDefence")
            + clamp(atlas) * Balance.d("difficulty.weightAtlas")
            + clamp(gear) * Balance.d("difficulty.weightGear")));
    }

    private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }

    /** The quantised tier 0..10 the world actually reacts to. */
    public static int tier(int power) {
        // Rounds power to the nearest tenth, so 44 gives 4.4 and tier 4, 45 gives 4.5 and tier 5,
        // and 100 gives tier 10.
        return Math.max(0, Math.min(10, Math.round(power / 10f)));
    }

    /**
     * Per-player score cache shared with POWER_AT, which holds the server tick at which each score
     * was computed.
     */
    private static final java.util.Map<java.util.UUID, Integer> POWER = new java.util.HashMap<>();
    private static final java.util.Map<java.util.UUID, Long> POWER_AT = new java.util.HashMap<>();

    /**
     * Live power score from the mods. It is cached per player and recomputed at most every
     * 100 ticks.
     */
    public static int power(ServerPlayer player) {
        long now = player.server.getTickCount();
        Long at = POWER_AT.get(player.getUUID());
        // A score computed at tick 1000 is reused through tick 1099 and is rebuilt at tick 1100.
        if (at != null && now - at < 100) return POWER.getOrDefault(player.getUUID(), 0);
        double offence = 0;
        // Only the strongest single school counts, as its value above the base of 1; starting from
        // 0 means schools at or below 1 add nothing.
        for (var school : io.redspace.ironsspellbooks.api.registry.SchoolRegistry.REGISTRY) {
            var attribute = SchoolAttributes.power(school);
            if (attribute != null && player.getAttribute(attribute) != null)
                offence = Math.max(offence, player.getAttributeValue(attribute) - 1);
        }
        // General spell power above 1 is added to the best school, so spell power 1.2 and a best
        // school of 1.3 give 0.5.
        offence = (player.getAttributeValue(io.redspace.ironsspellbooks.api.registry.AttributeRegistry.SPELL_POWER) - 1) + offence;
        // Averages three parts scaled to about 0..1: resistance above 1 per 0.5, armour per 20 and
        // toughness per 8; resistance 1.25, armour 20 and toughness 0 give (0.5 + 1 + 0) / 3 =
        // 0.5.
        double defence = ((player.getAttributeValue(io.redspace.ironsspellbooks.api.registry.AttributeRegistry.SPELL_RESIST) - 1) / 0.5
            + player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR) / 20
            + player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS) / 8) / 3;
        var data = player.getData(SpellAtlas.DISCOVERED);
        // The floor of 1 keeps the discovered fraction from dividing by zero when no spell is
        // knowable.
        int knowable = Math.max(1, AtlasSpells.all().size());
        long discovered = data.spells().stream().filter(AtlasSpells::counts).count();
        List<Integer> thresholds = Mastery.serverThresholds();
        // The part weights 0.35, 0.25, 0.2 and 0.2 add up to 1; mastery ranks are summed over all
        // cast spells and capped at 30, cards at 25 and shop items at 20.
        double atlas = discovered / (double) knowable * 0.35
            + Math.min(1, data.casts().values().stream().mapToInt(c ->
            Mastery.rank(c, thresholds)).sum() / 30.0) * 0.25
            + Math.min(1, data.cards().size() / 25.0) * 0.2
            + Math.min(1, data.shopOwned().size() / 20.0) * 0.2;
        double gear = 0; int pieces = 0;
        for (var slot : new net.minecraft.world.entity.EquipmentSlot[] {
            net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
            net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET }) {
            ItemStack worn = player.getItemBySlot(slot);
            // Rarity ordinal over 3 maps the vanilla tiers common to epic onto 0..1.
            if (!worn.isEmpty()) { gear += worn.getRarity().ordinal() / 3.0; pieces++; }
        }
        // Divides by all four slots rather than by pieces worn, so two epic pieces and two empty
        // slots give 0.5.
        gear = pieces == 0 ? 0 : (gear / 4);
        // A spellbook with more slots counts towards gear too.
        ItemStack bag = io.redspace.ironsspellbooks.api.util.Utils.getPlayerSpellbookStack(player);
        // A spellbook with 15 or more slots counts fully, and anything that is not a spell
        // container counts as 0.
        double bagSize = bag != null && !bag.isEmpty() && ISpellContainer.isSpellContainer(bag)
            ? Math.min(1, ISpellContainer.get(bag).getMaxSpellCount() / 15.0) : 0;
        // Gear blends armour rarity at 60% with spellbook size at 40%.
        int score = score((offence), defence, atlas, gear * 0.6 + bagSize * 0.4);
        POWER.put(player.getUUID(), score);
        POWER_AT.put(player.getUUID(), now);
        return score;
    }

    /** The scaling a mob received when it spawned. */
    public record Scale(int tier, boolean elite) {
        /**
         * Returned for any mob that carries no stored scale.
         */
        public static final Scale NONE = new Scale(0, false);
        /**
         * elite is optional and defaults to false, so stored data without that field still
         * decodes.
         */
        public static final Codec<Scale> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("tier").forGetter(Scale::tier),
            Codec.BOOL.optionalFieldOf("elite", false).forGetter(Scale::elite)).apply(i, Scale::new));
    }

    /** Mobs excluded from scaling entirely (datapack-extendable). */
    public static final TagKey<EntityType<?>> NO_SCALING =
        TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("spell_atlas", "no_scaling"));

    public static Scale scale(LivingEntity entity) {
        return entity.hasData(SpellAtlas.SCALE) ? entity.getData(SpellAtlas.SCALE) : Scale.NONE;
    }

    /** Scales hostile mobs when they first join a level, so a mob is tagged once. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Mobs loaded from disk are skipped because their scale and modifiers were applied when
        // they first spawned.
        if (!AtlasConfig.DIFFICULTY.get() || event.getLevel().isClientSide() || event.loadedFromDisk()) return;
        if (!(event.getEntity() instanceof net.minecraft.world.entity.Mob mob)) return;
        if (!(mob instanceof net.minecraft.world.entity.monster.Enemy)) return;
        if (mob.hasData(SpellAtlas.SCALE)) return;
        if (mob instanceof io.redspace.ironsspellbooks.entity.mobs.IMagicSummon) return;
        // Summons and mobs that have an owner are left unscaled.
        if (mob instanceof net.minecraft.world.entity.OwnableEntity own && own.getOwnerUUID() != null) return;
        if (mob.getType().is(NO_SCALING)) return;

        // Scale for the average power of the players in range.
        double radius = AtlasConfig.SCALING_RADIUS.get();
        // The inflated bounding box is a box around the mob, not a sphere, so players near its
        // corners count too.
        var players = event.getLevel().getEntitiesOfClass(ServerPlayer.class,
            mob.getBoundingBox().inflate(radius), p -> !p.isSpectator());
        // With no players in range the mob keeps no Scale data.
        if (players.isEmpty()) return;
        // The average is truncated, so scores of 40 and 55 give 47.5, then 47, then tier 5.
        int power = (int) players.stream().mapToInt(Difficulty::power).average().orElse(0);
        int tier = tier(power);
        boolean boss = HunterEvents.isBoss(mob.getType());
        // The elite chance grows linearly with the tier, and bosses are never elite.
        boolean elite = !boss && mob.getRandom().nextDouble()
            < AtlasConfig.ELITE_BASE.get() + AtlasConfig.ELITE_PER_TIER.get() * tier;
        // Mobs that are neither tiered nor elite get no data, so every later handler treats them
        // as Scale.NONE.
        if (tier == 0 && !elite) return; // weak early on: leave vanilla alone

        mob.setData(SpellAtlas.SCALE, new Scale(tier, elite));
        // Bosses scale at half strength, and only if the server opted in.
        double factor = boss ? (AtlasConfig.BOSS_SCALING.get() ? 0.5 : 0) : 1;
        // With tier 5 and a maximum health bonus of 1.0, a normal mob gets 0.5 and an opted-in
        // boss gets 0.25, plus the elite bonus when it is elite.
        double health = tier / 10.0 * AtlasConfig.MAX_HEALTH_BONUS.get() * factor
            + (elite ? Balance.d("difficulty.eliteHealth") : 0);
        double damage = tier / 10.0 * AtlasConfig.MAX_DAMAGE_BONUS.get() * factor
            + (elite ? Balance.d("difficulty.eliteDamage") : 0);
        modifier(mob, Attributes.MAX_HEALTH, "health", health);
        modifier(mob, Attributes.ATTACK_DAMAGE, "damage", damage);
        // Refills health so the mob starts at its new, raised maximum.
        mob.setHealth(mob.getMaxHealth());
        if (elite) mob.setCustomName(Component.translatable("spell_atlas.difficulty.elite_name",
            mob.getType().getDescription()).withStyle(ChatFormatting.GOLD));
    }

    private static void modifier(net.minecraft.world.entity.Mob mob,
                                 net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
                                 String name, double amount) {
        var instance = mob.getAttribute(attribute);
        // Amounts that are zero, negative or NaN add no modifier.
        if (instance == null || !(amount > 0)) return;
        // The fixed id per name makes a second call replace the modifier instead of stacking it;
        // ADD_MULTIPLIED_BASE means 0.5 adds half of the base value.
        instance.addOrReplacePermanentModifier(new AttributeModifier(
            ResourceLocation.fromNamespaceAndPath("spell_atlas", "scale/" + name), amount,
            AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    /** Spell damage from a scaled mob is scaled too. */
    @SubscribeEvent
    public static void onSpellDamage(SpellDamageEvent event) {
        if (!(event.getSpellDamageSource().getEntity() instanceof net.minecraft.world.entity.Mob mob)) return;
        if (mob instanceof io.redspace.ironsspellbooks.entity.mobs.IMagicSummon) return;
        Scale scale = scale(mob);
        if (scale.tier() <= 0 && !scale.elite()) return;
        // Rebuilt from the stored tier and elite flag with the current config; tier 5 with a
        // maximum damage bonus of 0.6 gives 0.3, so 10 damage becomes 13.
        double bonus = scale.tier() / 10.0 * AtlasConfig.MAX_DAMAGE_BONUS.get()
            + (scale.elite() ? Balance.d("difficulty.eliteDamage") : 0);
        event.setAmount((float) (event.getAmount() * (1 + bonus)));
    }

    @SubscribeEvent
    public static void onSpellLevel(ModifySpellLevelEvent event) {
        if (!(event.getEntity() instanceof io.redspace.ironsspellbooks.api.entity.IMagicEntity)) return;
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) return;
        // Integer division, so tier 7 with 3 tiers per level adds 2 spell levels; the floor of 1
        // avoids dividing by zero.
        int levels = scale(living).tier()
            / Math.max(1, Balance.i("difficulty.tiersPerSpellLevel"));
        if (levels > 0) event.addLevels(levels);
    }

    @SubscribeEvent
    public static void onExperience(LivingExperienceDropEvent event) {
        Scale scale = scale(event.getEntity());
        if (scale.tier() <= 0 && !scale.elite()) return;
        // Tier 4 at 0.1 per tier gives 1.4, elites multiply further, and rounding up turns 10
        // experience into 14.
        double multiplier = 1 + scale.tier() * Balance.d("difficulty.experiencePerTier");
        if (scale.elite()) multiplier *= Balance.d("difficulty.eliteExperience");
        event.setDroppedExperience((int) Math.ceil(event.getDroppedExperience() * multiplier));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        Scale scale = scale(event.getEntity());
        ServerPlayer killer = ReactionEvents.playerBehind(event.getSource().getEntity());
        // Reads as killer == null || (tier == 0 && !elite), so only player kills of scaled or
        // elite mobs pay out.
        if (killer == null || scale.tier() == 0 && !scale.elite()) return;
        if (scale.elite()) {
            Rewards.roll(killer, "rewards/elite");
            ShopEffects.award(killer, AtlasConfig.POINTS_ELITE.get(), "elite");
            if (ShopEffects.wears(killer, "scroll_luck") && killer.getRandom().nextDouble()
                < Balance.d("shop.scrollLuck")) Rewards.randomScroll(killer);
        } else if (killer.getRandom().nextDouble() < scale.tier() * Balance.d("difficulty.pointChancePerTier")) {
            ShopEffects.award(killer, 1, "elite");
        }
    }

    /** Sends each player's power to the client every 100 ticks. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Fires once every 100 ticks, on ticks where the count ends in 13 within each hundred; by
        // then the cached score from the last send has expired unless a spawn refreshed it.
        if (event.getServer().getTickCount() % 100 != 13 || !AtlasConfig.DIFFICULTY.get()) return;
        for (var player : event.getServer().getPlayerList().getPlayers()) {
            int power = power(player);
            PacketDistributor.sendToPlayer(player, new AtlasPayloads.PowerState(power, tier(power),
                AtlasConfig.MAX_HEALTH_BONUS.get(), AtlasConfig.MAX_DAMAGE_BONUS.get()));
        }
    }
}
