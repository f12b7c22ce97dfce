package dev.zendera.spellatlas;

import dev.zendera.spellatlas.api.ReactionDiscoveredEvent;

import io.redspace.ironsspellbooks.api.events.SpellDamageEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;
import io.redspace.ironsspellbooks.network.SyncManaPacket;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Catches casts between different schools on the same target and turns them into reactions. */
public final class ReactionEvents {
    /** What a single mob is carrying. One per mob, gone from the map once the mob is. */
    private static final class State {
        /** The school of the last cast that left a mark, and who put it there. */
        ResourceLocation school;
        /**
         * UUID of the player whose hit left the mark, so that player can be found again when the
         * reaction fires. markedAt is a server tick.
         */
        UUID marker;
        long markedAt;
        /** Until then this mob cannot trigger reactions. */
        long cooldownUntil;
        /** Until then the mob takes extra damage from every spell. */
        long vulnerableUntil;
        /**
         * Multiplier for incoming spell damage. It only counts while vulnerableUntil is still
         * ahead of the current tick.
         */
        double vulnerable = 1d;
    }

    /** WeakHashMap, so a mob that despawns takes its state with it. */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    /** Upper bound on nearby mobs for splash, burn and effect spread. */
    private static final int MAX_TARGETS = 8;

    /** Set while a reaction applies its effects, so its own hits cannot mark or trigger. */
    private static boolean applying;

    private ReactionEvents() {}

    @SubscribeEvent
    public static void onReload(AddReloadListenerEvent event) {
        event.addListener(new Reactions.Loader());
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        event.getRelevantPlayers().forEach(ReactionEvents::sync);
    }

    /** Sends the player the active reactions and the ones they have discovered. */
    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, Reactions.view(player.getData(SpellAtlas.DISCOVERED)));
    }

    /**
     * Returns the player credited with a hit: the player, or the player who owns the summon or
     * pet. Returns null for anything else, and such hits neither mark nor trigger.
     */
    static ServerPlayer playerBehind(Entity entity) {
        if (entity instanceof ServerPlayer player) return player;
        // Summons and pets fight on their owner's side.
        if (entity instanceof IMagicSummon summon
                && summon.getSummoner() instanceof ServerPlayer player) {
            return player;
        }
        if (entity instanceof OwnableEntity pet
                && pet.getOwner() instanceof ServerPlayer player) {
            return player;
        }
        return null;
    }

    /**
     * Marks the target with the school of each spell hit and fires a reaction when a different
     * school follows within the configured window.
     */
    @SubscribeEvent
    public static void onSpellDamage(SpellDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Players never carry state, and only the server side tracks marks.
        if (!AtlasConfig.REACTIONS.get() || target.level().isClientSide() || target instanceof Player) {
            return;
        }
        // Hits that deal no damage are ignored completely, including the vulnerability bonus.
        if (event.getAmount() <= 0) return;

        SpellDamageSource source = event.getSpellDamageSource();
        ServerPlayer player = playerBehind(source.getEntity());
        if (player == null || source.spell() == null || source.spell() == SpellRegistry.none()) {
            return;
        }
        SchoolType school = source.spell().getSchoolType();
        if (school == null) return;

        // All times are server ticks. Config values are in seconds and are multiplied by 20.
        long now = player.server.getTickCount();
        State state = STATES.computeIfAbsent(target, t -> new State());

        // A vulnerability stamped by an earlier reaction sharpens everything that follows.
        if (state.vulnerableUntil > now) {
            event.setAmount((float) (event.getAmount() * state.vulnerable));
        }

        // Hits from a reaction's own effects get the vulnerability bonus but never mark or trigger.
        if (applying) return;

        ResourceLocation id = school.getId();
        // A hit triggers only when it has a different school, the cooldown has passed and the mark
        // is still fresh. Example: a 3 s window is 60 ticks, so with a mark at tick 1000 a hit at
        // tick 1060 triggers and one at tick 1061 does not.
        if (state.school != null && !state.school.equals(id) && now >= state.cooldownUntil
                && now - state.markedAt <= AtlasConfig.REACTION_WINDOW.get() * 20L) {

            Reactions.Reaction reaction = Reactions.find(state.school.toString(), id.toString());
            if (reaction != null) {
                // The marker may have logged out, so this can be null.
                ServerPlayer partner = player.server.getPlayerList().getPlayer(state.marker);
                // Cleared before triggering and not replaced, so the triggering hit leaves no
                // mark. The next reaction needs a new mark.
                state.school = null;
                state.cooldownUntil = now + AtlasConfig.REACTION_COOLDOWN.get() * 20L;
                trigger(reaction, player, partner, target, state, now, event);
                return;
            }
        }

        // Same school, stale mark, cooldown still running, or no matching reaction: this hit
        // becomes the new mark and overwrites the old one.
        state.school = id;
        state.marker = player.getUUID();
        state.markedAt = now;
    }

    /* ---------- applying the effects ---------- */

    private static void trigger(Reactions.Reaction reaction, ServerPlayer player,
            ServerPlayer partner, LivingEntity target, State state, long now,
            SpellDamageEvent event) {
        // Multipliers stack. Example: strength 1.0 with title bonus 1.2 and shop bonus 1.5 gives
        // 1.8.
        double strength = AtlasConfig.REACTION_STRENGTH.get()
                * (TitleBonuses.wears(player, "alchemist") ? Balance.d("titles.alchemistReactions") : 1.0)
                * (ShopEffects.wears(player, "cataclysm") ? Balance.d("shop.cataclysm") : 1.0);
        ServerLevel level = (ServerLevel) target.level();
        // Reset in finally. If it stayed set after an exception, no spell hit could ever mark or
        // trigger again.
        applying = true;
        try {
            for (Reactions.Effect e : reaction.effects()) {
                // Read again for each effect, so a "damage" effect earlier in the list raises the
                // base for later splash, chain and heal effects. The order of effects in the file
                // matters.
                float hit = event.getAmount();
                switch (e.type()) {
                    // Scales the bonus, not the whole hit. Example: value 1.5 at strength 2 gives
                    // 1 + 0.5 × 2 = 2.0×, and strength 0 leaves the hit unchanged.
                    case "damage" -> event.setAmount((float) (hit * (1 + (e.value() - 1) * strength)));
                    case "splash" -> {
                        for (LivingEntity other : enemiesNear(target, player, e.radius(), MAX_TARGETS)) {
                            hurt(other, player, (float) (hit * e.value() * strength));
                        }
                    }
                    case "chain" -> {
                        Vec3 from = target.position().add(0, target.getBbHeight() / 2f, 0);
                        // Hits at least one enemy, nearest first, and draws a particle line from
                        // the target's middle to each one.
                        for (LivingEntity other : enemiesNear(target, player, e.radius(), Math.max(1, e.count()))) {
                            Vec3 to = other.position().add(0, other.getBbHeight() / 2f, 0);
                            line(level, particle(reaction.particle()), from, to);
                            hurt(other, player, (float) (hit * e.value() * strength));
                        }
                    }
                    case "burn" -> {
                        // Radius 0 ignites only the target.
                        target.igniteForSeconds(e.seconds());
                        if (e.radius() > 0) {
                            enemiesNear(target, player, e.radius(), MAX_TARGETS)
                                    .forEach(o -> o.igniteForSeconds(e.seconds()));
                        }
                    }
                    case "effect" -> effect(e, player, target);
                    case "heal" -> {
                        // A share of the triggering hit, not a flat amount.
                        float amount = (float) (hit * e.value() * strength);
                        player.heal(amount);
                        if (e.radius() > 0) {
                            // Other players are found around the caster, not around the target.
                            for (Player other : level.getEntitiesOfClass(Player.class,
                                    player.getBoundingBox().inflate(e.radius()),
                                    p -> p != player && p.isAlive())) {
                                other.heal(amount);
                            }
                        }
                    }
                    case "vulnerable" -> {
                        // Scaled the same way as "damage": value 1.5 at strength 2 gives 2.0×.
                        double multiplier = 1 + (e.value() - 1) * strength;
                        // A stronger reaction overrides a weaker one, but two weak ones do not
                        // average each other down.
                        state.vulnerable = state.vulnerableUntil > now
                                ? Math.max(state.vulnerable, multiplier) : multiplier;
                        // Seconds become ticks. Glowing shows the mark for the same time.
                        state.vulnerableUntil = now + e.seconds() * 20L;
                        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, e.seconds() * 20, 0), player);
                    }
                    case "mana" -> {
                        MagicData magic = MagicData.getPlayerMagicData(player);
                        float max = (float) player.getAttributeValue(AttributeRegistry.MAX_MANA);
                        // Flat mana scaled by strength, capped at the player's max mana attribute.
                        magic.setMana(Math.min(max, magic.getMana() + (float) (e.value() * strength)));
                        // MagicData lives server side; without this packet the client never sees it.
                        PacketDistributor.sendToPlayer(player, new SyncManaPacket(magic));
                    }
                    case "knockback" -> {
                        // With the usual attacker-minus-target direction, a positive value pushes
                        // the target away from the caster and a negative value pulls it toward the
                        // caster.
                        double sign = Math.signum(e.value());
                        target.knockback(Math.abs(e.value()),
                                sign * (player.getX() - target.getX()),
                                sign * (player.getZ() - target.getZ()));
                    }
                    default -> {}
                }
            }
        } finally {
            applying = false;
        }

        // The burst is always drawn at the target's middle, after all effects.
        level.sendParticles(particle(reaction.particle()),
                target.getX(), target.getY(0.5), target.getZ(),
                24, target.getBbWidth() / 2f, target.getBbHeight() / 3f, target.getBbWidth() / 2f, 0.05);
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.tryParse(reaction.sound()));
        // A sound id not found in the registry plays nothing.
        if (sound != null) {
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    sound, SoundSource.PLAYERS, 1f, 1f);
        }

        // The caster and, if close enough, the player who left the mark both learn the reaction.
        String id = reaction.id().toString();
        Component shout = Component.translatable("spell_atlas.reaction.triggered",
                Reactions.name(id).withColor(reaction.color()));
        player.displayClientMessage(shout, true);
        discover(player, id);
        Challenges.progress(player, "react", "", 1);
        // The partner must be in the same level and within 48 blocks of the target. The check
        // compares squared distance against 2304.
        if (partner != null && partner != player && partner.level() == level
                && partner.distanceToSqr(target) < 48 * 48) {
            partner.displayClientMessage(shout, true);
            discover(partner, id);
            Challenges.progress(partner, "react", "", 1);
        }
    }

    /** Records a reaction as discovered; only the first time notifies, awards points and resyncs. */
    private static void discover(ServerPlayer player, String id) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        // add returns false when the reaction is already known, so repeated triggers cost nothing
        // here.
        if (!data.reactions().add(id)) return;
        player.setData(SpellAtlas.DISCOVERED, data);
        PacketDistributor.sendToPlayer(player, new AtlasPayloads.ReactionFound(id));
        NeoForge.EVENT_BUS.post(new ReactionDiscoveredEvent(player, id));
        ShopEffects.award(player, AtlasConfig.POINTS_REACTION.get(), "reaction");
        sync(player);
        ProgressEvents.sendTitles(player);
    }

    /**
     * Applies a mob effect from the registry to the caster, the caster and nearby players,
     * or the target and nearby enemies.
     */
    private static void effect(Reactions.Effect e, ServerPlayer player, LivingEntity target) {
        ResourceLocation rl = ResourceLocation.tryParse(e.id());
        Holder.Reference<MobEffect> holder =
                rl == null ? null : BuiltInRegistries.MOB_EFFECT.getHolder(rl).orElse(null);
        if (holder == null) return;
        // Never shorter than one second. Seconds 0 gives 20 ticks.
        int ticks = Math.max(1, e.seconds()) * 20;

        // "caster" and "allies" are special. Any other value, including the default "target", hits
        // the target side.
        switch (e.target()) {
            case "caster" -> player.addEffect(new MobEffectInstance(holder, ticks, e.amplifier()), player);
            case "allies" -> {
                player.addEffect(new MobEffectInstance(holder, ticks, e.amplifier()), player);
                // Radius is at least 1 block around the caster.
                player.level().getEntitiesOfClass(Player.class,
                        player.getBoundingBox().inflate(Math.max(1, e.radius())),
                        p -> p != player && p.isAlive())
                        .forEach(p -> p.addEffect(new MobEffectInstance(holder, ticks, e.amplifier()), player));
            }
            default -> {
                target.addEffect(new MobEffectInstance(holder, ticks, e.amplifier()), player);
                if (e.radius() > 0) {
                    enemiesNear(target, player, e.radius(), MAX_TARGETS)
                            .forEach(o -> o.addEffect(new MobEffectInstance(holder, ticks, e.amplifier()), player));
                }
            }
        }
    }

    /** Living enemies of the player within the radius around the center, nearest first. */
    private static List<LivingEntity> enemiesNear(LivingEntity center, ServerPlayer player,
            double radius, int max) {
        // A radius of 0 or less returns nothing. This is how effects without a radius skip
        // spreading.
        if (radius <= 0) return List.of();
        AABB box = center.getBoundingBox().inflate(radius);
        // The box is only a first cut. The squared-distance check trims it to a sphere, and the
        // results are sorted and capped after that.
        return center.level().getEntitiesOfClass(LivingEntity.class, box, e ->
                        e != center && e.isAlive() && isEnemy(e, player)
                                && e.distanceToSqr(center) <= radius * radius)
                .stream()
                .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(center)))
                .limit(max)
                .toList();
    }

    static boolean isEnemy(LivingEntity e, ServerPlayer player) {
        // Players never count, so reactions can never hurt or debuff another player.
        if (e instanceof Player || !e.isAttackable()) return false;
        if (e.isAlliedTo(player) || player.isAlliedTo(e)) return false;
        // Monsters, and mobs targeting the player; everything else stays alone.
        return e instanceof Enemy || (e instanceof Mob mob && mob.getTarget() == player);
    }

    private static void hurt(LivingEntity target, ServerPlayer player, float amount) {
        if (amount <= 0) return;
        // Secondary hits go around the i-frames, otherwise chains and splashes simply
        // never land in the middle of the fight.
        target.invulnerableTime = 0;
        // Credited to the player as indirect magic, not as a spell hit.
        target.hurt(player.damageSources().indirectMagic(player, player), amount);
    }

    private static ParticleOptions particle(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // Only simple particle types are used. Any other or unknown id falls back to enchant.
        return rl != null && BuiltInRegistries.PARTICLE_TYPE.get(rl) instanceof SimpleParticleType simple
                ? simple : ParticleTypes.ENCHANT;
    }

    private static void line(ServerLevel level, ParticleOptions particle, Vec3 from, Vec3 to) {
        // Two particles per block including both ends. Example: 3.2 blocks gives 7 steps and 8
        // particles. The max(1) avoids dividing by zero when both points coincide.
        int steps = (int) Math.ceil(from.distanceTo(to) * 2);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.lerp(to, i / (double) Math.max(1, steps));
            level.sendParticles(particle, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }
}
