/*
 * Runs two-player duels and keeps their results, persisted through the overworld's saved data:
 * per-player Elo records and a ledger of rewarded winner/loser pairs. Live state is static and
 * never saved: pending invites keyed by the invited player, and the running duels. An invite is
 * stored, then accepted into a Duel, which posts a START event and shows each fighter a health bar
 * of the other. The server tick draws the arena every 10 ticks and, every 20 ticks, runs the
 * countdown, bars, bounds and time limit. Damage, death, logout, forfeit and those tick checks all
 * finish through end(), which settles ratings, announces, rewards and re-syncs the leaderboard.
 */
package dev.zendera.spellatlas;

import dev.zendera.spellatlas.api.DuelEvent;

import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Player duels: <code>/duel &lt;player&gt;</code>, accept, fight. A duel is between two
 * players. The arena is a golden dome around the fight; leaving it loses the duel.
 * Running out of time is a draw.
 * Keeps Elo ratings and win/loss/draw records for the leaderboard.
 */
public final class Duels extends SavedData {
    /**
     * One player's saved standing; the name is stored so offline players can still be listed and
     * announced by name.
     */
    public static final class Record {
        String name = "";
        double rating = 1000;
        int wins;
        int losses;
        int draws;
    }
    /** Duel options by id, mapped to their translation key; insertion order is kept. */
    public static final Map<String, String> OPTIONS = new LinkedHashMap<>();

    private static final String NAME = "spell_atlas_duels";
    private final Map<UUID, Record> records = new HashMap<>();
    /**
     * Maps "winnerUUID|loserUUID" to the Challenges.day() value of the last reward; the key is
     * directional, so A beating B and B beating A are tracked separately.
     */
    private final Map<String, Integer> rewarded = new HashMap<>();

    /**
     * One instance per server, held in the overworld's data storage under NAME; computeIfAbsent
     * reads it through load when saved data exists and otherwise builds an empty one.
     */
    public static Duels get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(Duels::new, Duels::load, null), NAME);
    }

    /**
     * Reads the layout written by save: "records" keyed by UUID strings and "rewarded" keyed by
     * pair strings; UUID.fromString throws on any key that is not a UUID.
     */
    private static Duels load(CompoundTag tag, HolderLookup.Provider registries) {
        Duels d = new Duels();
        CompoundTag recs = tag.getCompound("records");
        for (String key : recs.getAllKeys()) {
            CompoundTag c = recs.getCompound(key);
            Record r = new Record();
            r.name = c.getString("name");
            r.rating = c.getDouble("rating");
            r.wins = c.getInt("wins");
            r.losses = c.getInt("losses");
            r.draws = c.getInt("draws");
            d.records.put(UUID.fromString(key), r);
        }
        CompoundTag rew = tag.getCompound("rewarded");
        for (String key : rew.getAllKeys()) d.rewarded.put(key, rew.getInt(key));
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag recs = new CompoundTag();
        records.forEach((u, r) -> {
            CompoundTag c = new CompoundTag();
            c.putString("name", r.name);
            c.putDouble("rating", r.rating);
            c.putInt("wins", r.wins);
            c.putInt("losses", r.losses);
            c.putInt("draws", r.draws);
            recs.put(u.toString(), c);
        });
        tag.put("records", recs);
        CompoundTag rew = new CompoundTag();
        rewarded.forEach(rew::putInt);
        tag.put("rewarded", rew);
        return tag;
    }

    /**
     * Creates the record on first use and refreshes the stored name from the live profile; a
     * record made here has no games, so sync's leaderboard filter still hides it.
     */
    private Record record(ServerPlayer p) {
        Record r = records.computeIfAbsent(p.getUUID(), u -> new Record());
        r.name = p.getGameProfile().getName();
        return r;
    }

    // Live duels 

    private record Invite(UUID from, long expires, Set<String> options) {}

    /**
     * Keyed by the invited player, so each player holds at most one pending invite and a newer
     * challenge replaces the older one.
     */
    private static final Map<UUID, Invite> INVITES = new HashMap<>();

    /**
     * a is always the challenger and b the player who accepted; centre is fixed at acceptance;
     * countdown counts whole seconds, dropping by one per 20-tick pass of onServerTick.
     */
    static final class Duel {
        final UUID a;
        final UUID b;
        final Vec3 centre;
        final long start;
        final Set<String> options;
        int countdown = 3;
        final ServerBossEvent barA;
        final ServerBossEvent barB;

        // Each bar carries the opponent's name
        Duel(ServerPlayer pa, ServerPlayer pb, long start, Set<String> options) {
            // Immutable copy, so later changes to the caller's set cannot alter a running duel's
            // rules.
            this.options = Set.copyOf(options);
            this.a = pa.getUUID();
            this.b = pb.getUUID();
            // Midpoint of the two fighters; for example a at (0, 64, 0) and b at (10, 64, 4) give
            // a centre of (5, 64, 2).
            this.centre = pa.position().add(pb.position()).scale(0.5);
            this.start = start;
            this.barA = new ServerBossEvent(pb.getDisplayName(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
            this.barB = new ServerBossEvent(pa.getDisplayName(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
        }

        boolean has(UUID u) {
            return a.equals(u) || b.equals(u);
        }

        /**
         * Assumes u is one of the two fighters: any UUID other than a yields a.
         */
        UUID other(UUID u) {
            return a.equals(u) ? b : a;
        }
    }

    /**
     * Scanned linearly; invite and accept both refuse busy players, so a player appears in at most
     * one duel.
     */
    private static final List<Duel> DUELS = new ArrayList<>();

    /**
     * Only invite refuses when this is off; sync also sends it to clients.
     */
    public static boolean on() {
        return AtlasConfig.DUELS.get();
    }

    /** The other side of an active duel, or null without one. */
    public static UUID opponent(UUID u) {
        Duel d = duelOf(u);
        return d == null ? null : d.other(u);
    }

    /** Is this duel running a given option? */
    public static boolean option(UUID u, String option) {
        Duel d = duelOf(u);

        return d != null && d.options.contains(option);
    }

    /**
     * Returns the first duel containing the player, or null.
     */
    static Duel duelOf(UUID u) {
        for (Duel d : DUELS) {
            if (d.has(u)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Clicking runs the command as the player who clicks; hovering shows the command text.
     */
    private static MutableComponent button(String key, String command, ChatFormatting colour) {
        return Component.translatable(key).withStyle(Style.EMPTY
                .withColor(colour)
                .withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(command))));
    }

    /** Challenge a player with no extra options. */
    public static void invite(ServerPlayer from, ServerPlayer target) {
        invite(from, target, Set.of());
    }

    /**
     * Refuses self-challenges, players already dueling, and targets in another dimension or beyond
     * the configured range, telling the challenger why.
     */
    public static void invite(ServerPlayer from, ServerPlayer target, Set<String> options) {
        if (!on() || from == target) return;
        if (duelOf(from.getUUID()) != null || duelOf(target.getUUID()) != null) {
            from.sendSystemMessage(Component.translatable("spell_atlas.duel.busy").withStyle(ChatFormatting.RED));
            return;
        }
        if (from.level() != target.level()
                || from.distanceTo(target) > AtlasConfig.DUEL_MAX_RANGE.get()) {
            from.sendSystemMessage(Component.translatable("spell_atlas.duel.too_far", target.getDisplayName())
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Keep only known options
        Set<String> chosen = new HashSet<>(options);
        chosen.retainAll(OPTIONS.keySet());
        // Expiry is an absolute server tick: with a 60-second setting at tick 1000 the invite
        // lasts until tick 2200.
        INVITES.put(target.getUUID(), new Invite(from.getUUID(),
                from.server.getTickCount() + AtlasConfig.DUEL_INVITE_SECONDS.get() * 20L, Set.copyOf(chosen)));
        // The rating shown to the target is the challenger's own.
        Record r = get(from.server).record(from);
        MutableComponent rules = Component.empty();
        // Option order in the message follows HashSet iteration, not the insertion order of
        // OPTIONS.
        for (String option : chosen) {
            rules.append(" [").append(Component.translatable(OPTIONS.get(option))).append("]");
        }
        target.sendSystemMessage(Component.translatable("spell_atlas.duel.invited", from.getDisplayName(),
                Math.round(r.rating)).withStyle(ChatFormatting.GOLD)
                .append(rules.withStyle(ChatFormatting.AQUA)).append(" ")
                .append(button("spell_atlas.duel.accept_button", "/duel accept", ChatFormatting.GREEN)).append(" ")
                .append(button("spell_atlas.duel.decline_button", "/duel decline", ChatFormatting.RED)));
        target.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 1.0f, 1.2f);
        from.sendSystemMessage(Component.translatable("spell_atlas.duel.sent", target.getDisplayName())
                .withStyle(ChatFormatting.GRAY));
    }

    /** Accept the pending invite and start the duel. */
    public static void accept(ServerPlayer target) {
        // Removed before any check, so every failure below consumes the invite and the challenger
        // must invite again.
        Invite inv = INVITES.remove(target.getUUID());
        ServerPlayer from = inv == null ? null : target.server.getPlayerList().getPlayer(inv.from());
        // Expiry is checked here too, because the tick sweep only runs while some duel is active;
        // the invite is still valid on its exact expiry tick.
        if (inv == null || from == null || inv.expires() < target.server.getTickCount()) {
            target.sendSystemMessage(Component.translatable("spell_atlas.duel.no_invite").withStyle(ChatFormatting.RED));
            return;
        }
        // Either side may have joined another duel since the invite was sent.
        if (duelOf(from.getUUID()) != null || duelOf(target.getUUID()) != null) {
            target.sendSystemMessage(Component.translatable("spell_atlas.duel.busy").withStyle(ChatFormatting.RED));
            return;
        }
        if (from.level() != target.level()
                || from.distanceTo(target) > AtlasConfig.DUEL_MAX_RANGE.get()) {
            target.sendSystemMessage(Component.translatable("spell_atlas.duel.too_far", from.getDisplayName())
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The challenger becomes side a; the duel clock starts now, so the countdown seconds count
        // toward the time limit.
        Duel d = new Duel(from, target, target.server.getTickCount(), inv.options());
        DUELS.add(d);
        // Let listeners set up the duel and its options
        NeoForge.EVENT_BUS.post(new DuelEvent(DuelEvent.Kind.START, from, target, null, d.options));
        // Each player sees the bar that tracks the opponent's health.
        d.barA.addPlayer(from);
        d.barB.addPlayer(target);
        for (ServerPlayer p : List.of(from, target)) {
            p.sendSystemMessage(Component.translatable("spell_atlas.duel.starting",
                    from.getDisplayName(), target.getDisplayName(), AtlasConfig.DUEL_ARENA_RADIUS.get())
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /** Decline an invite */
    public static void decline(ServerPlayer target) {
        // An expired invite that the tick sweep has not yet removed can still be declined here.
        Invite inv = INVITES.remove(target.getUUID());
        if (inv == null) {
            target.sendSystemMessage(Component.translatable("spell_atlas.duel.no_invite").withStyle(ChatFormatting.RED));
            return;
        }
        ServerPlayer from = target.server.getPlayerList().getPlayer(inv.from());
        // The challenger is only told if still online.
        if (from != null) {
            from.sendSystemMessage(Component.translatable("spell_atlas.duel.declined", target.getDisplayName())
                    .withStyle(ChatFormatting.GRAY));
        }
        target.sendSystemMessage(Component.translatable("spell_atlas.duel.you_declined").withStyle(ChatFormatting.GRAY));
    }

    /** Forfeit the current duel. */
    public static void forfeit(ServerPlayer p) {
        Duel d = duelOf(p.getUUID());
        if (d == null) {
            p.sendSystemMessage(Component.translatable("spell_atlas.duel.not_in").withStyle(ChatFormatting.RED));
            return;
        }
        // Forfeiting gives the win to the other side.
        end(p.server, d, d.other(p.getUUID()), "forfeit");
    }

    /** Resolve who damaged whom, summons and projectiles included. */
    private static UUID attacker(Entity e) {
        // Follows ownership up to three steps: a projectile fired by a player's summon resolves
        // projectile, then summon, then player on the third pass; a longer chain or a non-player
        // at the end gives null. Summons are checked before projectiles and pets, so an entity
        // that is both resolves through its summoner.
        for (int i = 0; i < 3 && e != null; i++) {
            if (e instanceof ServerPlayer p) {
                return p.getUUID();
            } else if (e instanceof IMagicSummon summon) {
                e = summon.getSummoner();
            } else if (e instanceof Projectile projectile) {
                e = projectile.getOwner();
            } else if (e instanceof OwnableEntity pet) {
                e = pet.getOwner();
            } else {
                break;
            }
        }

        return null;
    }

    // Runs early so the duel rules decide before other damage handlers
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingIncomingDamageEvent event) {
        // Cheap exit so ordinary fights pay nothing when no duel is running.
        if (DUELS.isEmpty()) return;
        UUID victim = event.getEntity().getUUID();
        // The source entity is null for environmental damage, so falls, fire and similar damage
        // pass through both branches untouched.
        UUID by = attacker(event.getSource().getEntity());
        Duel dv = duelOf(victim);
        Duel da = by == null ? null : duelOf(by);
        // Self-inflicted damage, including from one's own summons, is excluded and always allowed.
        if (dv != null && by != null && !by.equals(victim)) {
            // Only the opponent may hurt you, and not during the countdown
            if (!dv.has(by) || dv.countdown > 0) {
                event.setCanceled(true);
            }
        } else if (da != null && event.getEntity() instanceof ServerPlayer && dv == null) {
            // No bystanders in someone else's fight
            event.setCanceled(true);
        }
    }
    
    /**
     * Runs first so any death of a fighter, whatever its cause, is cancelled and turned into a
     * defeat; the loser is left on 1 health with fire and effects cleared.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Duel d = duelOf(p.getUUID());
        if (d == null) return;
        event.setCanceled(true);
        p.setHealth(1f);
        p.clearFire();
        p.removeAllEffects();

        end(p.server, d, d.other(p.getUUID()), "defeat");
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops invites addressed to the leaving player; invites they sent fail at accept once
        // they are offline.
        INVITES.remove(event.getEntity().getUUID());
        Duel d = duelOf(event.getEntity().getUUID());
        if (d != null && event.getEntity() instanceof ServerPlayer p) {
            // Reason "left" ends the duel without a reward for the remaining player.
            end(p.server, d, d.other(p.getUUID()), "left");
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Sends the joining player their own row and the leaderboard.
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    /** Draws the arena ring and dome, and a red wall for fighters near the edge. */
    private static void arena(MinecraftServer server) {
        double radius = AtlasConfig.DUEL_ARENA_RADIUS.get();
        var gold = new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.89f, 0.7f, 0.25f), 1.5f);
        var red = new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(1f, 0.2f, 0.15f), 1.6f);
        long t = server.getTickCount();
        for (Duel d : DUELS) {
            ServerPlayer a = server.getPlayerList().getPlayer(d.a);
            // The arena is drawn in side a's level and skipped while a is offline.
            if (a == null || !(a.level() instanceof ServerLevel level)) continue;
            // Ground ring, slowly rotating
            int n = 48;
            for (int i = 0; i < n; i++) {
                double ang = (i + (t / 10 % 4) * 0.25) * Math.PI * 2 / n;
                double x = d.centre.x + Math.cos(ang) * radius;
                double z = d.centre.z + Math.sin(ang) * radius;
                // The motion-blocking heightmap puts each point on the top surface at that column,
                // so the ring follows terrain.
                int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                        (int) Math.floor(x), (int) Math.floor(z));
                level.sendParticles(gold, x, y + 0.2, z, 1, 0, 0.1, 0, 0);
            }

            Fx.send(level, "dome", d.centre, 0xE3B341, (float) radius, (float) (t * 0.004), radius + 48);
            // Edge warning, shown only to the fighter near it
            for (UUID u : List.of(d.a, d.b)) {
                ServerPlayer p = server.getPlayerList().getPlayer(u);
                if (p == null) continue;
                Vec3 off = p.position().subtract(d.centre);
                // Horizontal distance only, unlike the bounds check in onServerTick, which
                // measures in three dimensions.
                double dist = Math.sqrt(off.x * off.x + off.z * off.z);
                // With radius 20 the wall appears past 14 blocks; the 0.1 guard avoids an
                // undefined bearing at the exact centre.
                if (dist > radius - 6 && dist > 0.1) {
                    double base = Math.atan2(off.z, off.x);
                    // A patch of 13 columns spaced 0.03 radians on the circle, centred on the
                    // player's bearing, three rows high starting 0.3 above their feet; this
                    // overload sends only to p.
                    for (int i = -6; i <= 6; i++) {
                        double ang = base + i * 0.03;
                        for (int h = 0; h < 3; h++) {
                            level.sendParticles(p, red, false, d.centre.x + Math.cos(ang) * radius,
                                    p.getY() + 0.3 + h * 0.7, d.centre.z + Math.sin(ang) * radius, 1, 0, 0, 0, 0);
                        }
                    }
                }
            }
        }
    }

    /** Once per second: countdown, health bars, arena bounds and time limit. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Arena visuals run on tick phase 4 of each 10 and the rules on phase 7 of each 20, so the
        // two never share a tick.
        if (!DUELS.isEmpty() && server.getTickCount() % 10 == 4) arena(server);
        if (server.getTickCount() % 20 != 7 || DUELS.isEmpty()) return;
        long now = server.getTickCount();
        // Expired invites are only swept while at least one duel is running, because of the early
        // return above.
        INVITES.values().removeIf(i -> i.expires() < now);
        // Iterates a copy because end removes duels from DUELS during the loop.
        for (Duel d : List.copyOf(DUELS)) {
            ServerPlayer a = server.getPlayerList().getPlayer(d.a);
            ServerPlayer b = server.getPlayerList().getPlayer(d.b);
            if (a == null || b == null) {
                // If both are gone, a == null picks b as winner.
                end(server, d, a == null ? d.b : d.a, "left");
                continue;
            }
            if (d.countdown > 0) {
                // Three is red, two gold, one yellow; the bell pitch rises 0.8, 1.1, 1.4.
                ChatFormatting colour = d.countdown >= 3 ? ChatFormatting.RED
                        : d.countdown == 2 ? ChatFormatting.GOLD : ChatFormatting.YELLOW;
                // Countdown to avoid surprise deaths
                for (ServerPlayer p : List.of(a, b)) {
                    // Timing is sent before the text: no fade in, 18 ticks shown, 4 ticks fade
                    // out, just under one 20-tick step.
                    p.connection.send(new ClientboundSetTitlesAnimationPacket(0, 18, 4));
                    p.connection.send(new ClientboundSetSubtitleTextPacket(Component.empty()
                            .append(a.getDisplayName()).append(Component.literal("  vs  ").withStyle(ChatFormatting.GRAY))
                            .append(b.getDisplayName())));
                    p.connection.send(new ClientboundSetTitleTextPacket(Component.literal(String.valueOf(d.countdown))
                            .withStyle(colour, ChatFormatting.BOLD)));
                    p.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 1f,
                            0.8f + 0.3f * (3 - d.countdown));
                }
                d.countdown--;
                // The "fight" title replaces the last number on the same pass; damage opens only
                // now, since onDamage cancels while countdown is above zero.
                if (d.countdown == 0) {
                    for (ServerPlayer p : List.of(a, b)) {
                        p.connection.send(new ClientboundSetTitleTextPacket(Component.translatable("spell_atlas.duel.fight")
                                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)));
                        p.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.PLAYERS, 0.6f, 1.2f);
                        if (p.level() instanceof ServerLevel level) {
                            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FIREWORK,
                                    p.getX(), p.getY() + 1, p.getZ(), 30, 0.3, 0.5, 0.3, 0.15);
                        }
                    }
                }
                // No bars, bounds or time checks during the countdown.
                continue;
            }
            // Current health as the foes' bars
            d.barA.setProgress(Math.max(0, Math.min(1, b.getHealth() / b.getMaxHealth())));
            d.barB.setProgress(Math.max(0, Math.min(1, a.getHealth() / a.getMaxHealth())));
            // Out of bounds is out of the fight.
            double radius = AtlasConfig.DUEL_ARENA_RADIUS.get();
            // Being in different levels puts both out, which ends in a draw; the distance is
            // three-dimensional, so climbing or falling far from centre also counts.
            boolean aOut = a.level() != b.level() || a.position().distanceTo(d.centre) > radius;
            boolean bOut = a.level() != b.level() || b.position().distanceTo(d.centre) > radius;
            if (aOut || bOut) {
                end(server, d, aOut && bOut ? null : (aOut ? d.b : d.a), "arena");
                continue;
            }
            // Strictly over the limit: a 120-second limit ends the duel once more than 2400 ticks
            // have passed since acceptance.
            if (now - d.start > AtlasConfig.DUEL_TIME_LIMIT.get() * 20L) end(server, d, null, "time");
        }
    }

    /** Confetti for the winner, coloured by the school they show. */
    private static void confetti(ServerPlayer w) {
        var level = w.serverLevel();
        var id = net.minecraft.resources.ResourceLocation.tryParse(Familiars.shownSchool(w,
                w.getData(SpellAtlas.DISCOVERED)));
        var school = id == null ? null :
                io.redspace.ironsspellbooks.api.registry.SchoolRegistry.getSchool(id);
        // Falls back to a fixed purple tint when the school id does not parse or names no
        // registered school.
        var colour = school == null ? new org.joml.Vector3f(0.7f, 0.5f, 1f) : SchoolColours.of(school);
        // Confetti
        Fx.send(level, "confetti", w.position().add(0, 2.4, 0), Fx.rgb(colour), 3f, 0);
        // A null player means the sound is played to everyone nearby, the winner included.
        level.playSound(null, w.blockPosition(), SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.PLAYERS, 1f, 1f);
    }

    /**
     * Settle a duel: ratings, records, result messages and a reward
     * (once per pair per day, not when the opponent left).
     */
    static void end(MinecraftServer server, Duel d, UUID winner, String reason) {
        // Removed first so duelOf no longer finds it and later damage, death or tick checks cannot
        // end it again.
        DUELS.remove(d);

        // Either player may be null here if offline.
        NeoForge.EVENT_BUS.post(new DuelEvent(DuelEvent.Kind.END,
                server.getPlayerList().getPlayer(d.a), server.getPlayerList().getPlayer(d.b), winner, d.options));
        d.barA.removeAllPlayers();
        d.barB.removeAllPlayers();
        ServerPlayer a = server.getPlayerList().getPlayer(d.a);
        ServerPlayer b = server.getPlayerList().getPlayer(d.b);
        Duels data = get(server);
        // Both records exist afterwards, even for an offline side, whose stored name is kept as it
        // was.
        Record ra = data.records.computeIfAbsent(d.a, u -> new Record());
        Record rb = data.records.computeIfAbsent(d.b, u -> new Record());
        if (a != null) ra.name = a.getGameProfile().getName();
        if (b != null) rb.name = b.getGameProfile().getName();
        double scoreA = winner == null ? 0.5 : winner.equals(d.a) ? 1 : 0;
        // Expected score for A; with A at 1000 and B at 1200 it is 1 / (1 + 10^0.5), about 0.24.
        double expectedA = 1 / (1 + Math.pow(10, (rb.rating - ra.rating) / 400));
        double k = Balance.d("duels.eloK");
        // Zero-sum: with k of 32 and A winning that match, change is 32 × 0.76, about 24.3, so A
        // goes to about 1024 and B to about 1176; a draw between equal ratings changes nothing.
        double change = k * (scoreA - expectedA); // A's gain, B loses

        ra.rating += change;
        rb.rating -= change;
        if (winner == null) {
            ra.draws++;
            rb.draws++;
        } else if (winner.equals(d.a)) {
            ra.wins++;
            rb.losses++;
        } else {
            rb.wins++;
            ra.losses++;
        }

        // Marks the data so the storage writes it on its next save.
        data.setDirty();
        // Result
        Component nameA = a != null ? a.getDisplayName() : Component.literal(ra.name);
        Component nameB = b != null ? b.getDisplayName() : Component.literal(rb.name);
        // The reason key is only used in the win message; draws name no reason.
        Component result = winner == null
                ? Component.translatable("spell_atlas.duel.draw", nameA, nameB)
                : Component.translatable("spell_atlas.duel.won",
                winner.equals(d.a) ? nameA : nameB, winner.equals(d.a) ? nameB : nameA,
                Component.translatable("spell_atlas.duel.reason." + reason));
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Fighters always hear the result, and so do players in a's level within 96 blocks of
            // a; with a offline only b is told.
            if (p == a || p == b || (a != null && p.level() == a.level() && p.distanceTo(a) < 96)) {
                p.sendSystemMessage(result.copy().withStyle(ChatFormatting.GOLD));
            }
        }
        for (ServerPlayer p : new ServerPlayer[]{a, b}) {
            if (p == null) continue;
            Record r = p.getUUID().equals(d.a) ? ra : rb;
            // A gain of 24.3 shows as "+24" and a loss as "-24".
            p.sendSystemMessage(Component.translatable("spell_atlas.duel.rating", Math.round(r.rating),
                    (p.getUUID().equals(d.a) ? change : -change) >= 0
                            ? "+" + Math.round(p.getUUID().equals(d.a) ? change : -change)
                            : String.valueOf(Math.round(p.getUUID().equals(d.a) ? change : -change)))
                    .withStyle(ChatFormatting.GRAY));
            // Only the winner gets the challenge sound; losers and both sides of a draw get the
            // bass note.
            p.playNotifySound(p.getUUID().equals(winner) ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE
                    : SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.8f, 1f);
        }

        if (winner != null) {
            ServerPlayer w = server.getPlayerList().getPlayer(winner);
            if (w != null) confetti(w);
            // Reward once per pair per day, and not when the opponent left.
            String pair = winner + "|" + (winner.equals(d.a) ? d.b : d.a);
            int today = Challenges.day();

            // The -1 default lets a pair's first win pay out; the winner must be online and the
            // duel not ended by "left".
            if (w != null && !"left".equals(reason) && data.rewarded.getOrDefault(pair, -1) != today) {
                data.rewarded.put(pair, today);
                ShopEffects.award(w, Balance.i("duels.winPoints"), "duel");
            }
        }
        // Only the two fighters are re-synced; others see the new leaderboard at their next login
        // or duel end.
        if (a != null) sync(a);
        if (b != null) sync(b);
    }

    public static double rating(MinecraftServer server, UUID player) {
        Record r = get(server).records.get(player);
        // Unknown players read as 1000 without a record being created.
        return r == null ? 1000 : r.rating;
    }

    public static void sync(ServerPlayer p) {
        Duels data = get(p.server);
        // A fresh Record as default gives unknown players 1000 and no games without storing
        // anything.
        Record own = data.records.getOrDefault(p.getUUID(), new Record());
        List<AtlasPayloads.DuelRow> top = data.records.values().stream()
                .filter(r -> r.wins + r.losses + r.draws > 0)
                .sorted((x, y) -> Double.compare(y.rating, x.rating))
                .limit(10)
                .map(r -> new AtlasPayloads.DuelRow(r.name, (int) Math.round(r.rating), r.wins, r.losses, r.draws))
                .toList();
        PacketDistributor.sendToPlayer(p, new AtlasPayloads.DuelInfo(on(), AtlasConfig.DUEL_MAX_RANGE.get(),
                new AtlasPayloads.DuelRow(p.getGameProfile().getName(), (int) Math.round(own.rating),
                        own.wins, own.losses, own.draws), top));
    }
}
