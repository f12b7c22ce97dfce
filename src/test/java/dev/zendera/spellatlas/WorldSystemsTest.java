/*
 * Drives the mod's world systems through a running test host and checks what players, the level
 * and the client mirror end up with. Each test makes its own uniquely named players far apart on
 * the x axis and spawns mobs that are tracked for removal. Hits go through hurt with player or mob
 * damage sources, spells through SpellRegistry, commands through chat or as, and client requests
 * through PacketDistributor.sendToServer. Results are read back from chat logs, AtlasData, the
 * ClientAtlas mirrors and recorded payloads. Every config value or player state a test changes is
 * saved first and put back in a finally block.
 */
package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.TestHost.as;
import static dev.zendera.spellatlas.TestHost.chat;
import static dev.zendera.spellatlas.TestHost.data;
import static dev.zendera.spellatlas.TestHost.logout;
import static dev.zendera.spellatlas.TestHost.sent;
import static dev.zendera.spellatlas.TestHost.server;
import static dev.zendera.spellatlas.TestHost.serverTicks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.zendera.spellatlas.api.NemesisEvent;
import dev.zendera.spellatlas.api.ReactionDiscoveredEvent;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.registries.EntityRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The world systems (rifts, nemeses, duels, familiar, loot magnet, reactions, school relations,
 * hunter and bestiary, difficulty) as the game drives them: server ticks, mobs in the
 * level, hits and deaths through the host's hurt path, casts through the Iron's stand-in, commands
 * and client payloads. Each test plays far from the others with its own players and puts back what
 * it changes of the client's player and the configs.
 */
class WorldSystemsTest {
    /**
     * The one height used for every player placement, mob spawn and move in these tests.
     */
    private static final double Y = -59;
    /**
     * Counts players made so far; its pre-increment gives the first name a suffix of _1, so names
     * stay unique across tests even when prefixes repeat.
     */
    private static int made;

    /** A player (no operator) at x, z, open to hits at once; with record, its connection keeps what it is sent. */
    private static ServerPlayer player(String name, double x, double z, boolean record) {
        // A random UUID makes each call a brand-new player; only login with a kept profile brings
        // the same player back.
        return login(new GameProfile(UUID.randomUUID(), name + "_" + ++made), x, z, record);
    }

    /**
     * Joins a given profile, places it and drops its spawn protection. It is called directly to
     * log a player back in under the same UUID.
     */
    private static ServerPlayer login(GameProfile profile, double x, double z, boolean record) {
        ServerPlayer p = TestHost.join(profile, record);
        p.moveTo(x, Y, z, 0, 0);
        return unguarded(p);
    }

    /** No spawn protection, as the game tests do. */
    private static ServerPlayer unguarded(ServerPlayer p) {
        // Zeroed by field name so hurt calls made right after joining or respawning are not
        // ignored.
        TestHost.setField(p, "spawnInvulnerableTime", 0);
        return p;
    }

    /**
     * Mobs this test spawned. JUnit makes a new instance per test by default, so the list starts
     * empty each time.
     */
    private final List<Mob> spawned = new ArrayList<>();

    private <T extends Mob> T spawn(EntityType<T> type, double x, double z) {
        // The mob is placed before addFreshEntity, so it enters the level at its spot and not at
        // the origin.
        T mob = type.create(server().overworld());
        mob.moveTo(x, Y, z, 0, 0);
        server().overworld().addFreshEntity(mob);
        spawned.add(mob);
        return mob;
    }

    /** The mobs a test spawned leave with it. */
    @AfterEach
    void clearMobs() {
        // Discards every tracked mob, including ones already killed or removed during the test.
        spawned.forEach(Mob::discard);
    }

    private static <T extends Mob> T tough(T mob) {
        // Max health is raised before setHealth, because setHealth is clamped to the current
        // maximum; in the other order the mob would stay at its normal health. A mob at 500 then
        // works as a damage gauge, since 500 minus its health is the damage taken.
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
        mob.setHealth(500);
        return mob;
    }

    private static void cast(String spell, LivingEntity caster, CastSource source, LivingEntity target) {
        // Casts at spell level 1 and fails the test, naming the spell, when cast returns false.
        assertTrue(SpellRegistry.getSpell("irons_spellbooks:" + spell).cast(caster, 1, source, target), spell);
    }

    private static void hit(LivingEntity target, ServerPlayer by, float amount) {
        // A player-attack source credits the hit or kill to that player, which points, hunts,
        // duels and magnet pickup depend on.
        target.hurt(by.damageSources().playerAttack(by), amount);
    }

    /**
     * Takes any Player, not only ServerPlayer, so event players can be named too.
     */
    private static String name(net.minecraft.world.entity.player.Player p) {
        return p.getName().getString();
    }

    // ------------------------------------------------------------------ rifts

    @Test
    void riftOpenedByCommandRunsItsWavesAndGuardianAndPaysThePlayersNear() throws Exception {
        // Two players three blocks apart, so both stay near the rift and both can be paid.
        ServerPlayer bob = player("rift_bob", 2000.5, 0.5, false);
        ServerPlayer carl = player("rift_carl", 2003.5, 0.5, false);
        ServerPlayer dev = TestHost.serverPlayer();
        Anomalies rifts = Anomalies.get(server());
        try {
            // Closes any rift left open so the counts below start at zero.
            TestHost.chat("/spellatlas anomaly stop all");
            // A misspelled level is refused with a message and opens nothing.
            assertEquals(List.of("Unknown level: use easy, medium, hard or catastrophe."),
                    TestHost.chat("/spellatlas anomaly start " + name(bob) + " irons_spellbooks:fire eazy"));
            assertEquals(0, rifts.open());
            TestHost.chat("/spellatlas anomaly start " + name(bob) + " irons_spellbooks:fire easy");
            assertEquals(1, rifts.open());
            Anomalies.Rift rift = rifts.all().getFirst();

            // A waypoint for a client with a map, for an open rift only.
            int before = dev.chatLog().size();
            // The first MapMods flag picks the waypoint format checked below; the flags are reset
            // afterwards so later tests see no map mod.
            PacketDistributor.sendToServer(new AtlasPayloads.MapMods(true, false));
            PacketDistributor.sendToServer(new AtlasPayloads.RiftWaypoint(0));
            // Index 7 has no open rift and must add no line, so exactly one chat line is expected.
            PacketDistributor.sendToServer(new AtlasPayloads.RiftWaypoint(7));
            PacketDistributor.sendToServer(new AtlasPayloads.MapMods(false, false));
            // The rift's block coordinates joined by colons, as they appear in the expected
            // waypoint line.
            String at = rift.pos.getX() + ":" + rift.pos.getY() + ":" + rift.pos.getZ();
            assertEquals(List.of("xaero-waypoint:Anomaly Fire:A:" + at + ":13:false:0:Internal-overworld-waypoints"),
                    chat(dev).subList(before, chat(dev).size()));

            int bobPoints = data(bob).points();
            int carlPoints = data(carl).points();
            // Runs up to 4000 ticks while the rift stays open. Each tick, every live rift mob that
            // has lived more than five ticks takes a lethal hit, from Bob on even ticks and Carl
            // on odd ones, so both players take part in clearing it.
            for (int t = 0; t < 4000 && rifts.all().contains(rift); t++) {
                serverTicks(1);
                // The copy lets the loop go on even if a kill changes rift.mobs.
                for (UUID u : List.copyOf(rift.mobs)) {
                    if (server().overworld().getEntity(u) instanceof Mob m && m.isAlive() && m.tickCount > 5) {
                        hit(m, t % 2 == 0 ? bob : carl, 100_000);
                    }
                }
            }
            // On failure, the message reports the wave the rift had reached.
            assertFalse(rifts.all().contains(rift), "still open at wave " + rift.wave);
            assertTrue(data(bob).points() > bobPoints && data(carl).points() > carlPoints);
            assertTrue(chat(carl).contains("You closed the Fire rift."));
            // The client's rift list must have no entry at the closed rift's x.
            assertTrue(ClientAtlas.rifts().rifts().stream().noneMatch(v -> v.x() == rift.pos.getX()));
        } finally {
            logout(bob, carl);
        }
    }

    /**
     * Checks that a natural rift opens only when a player meets the readiness count, and at the
     * highest level met.
     */
    @Test
    void naturalRiftWaitsForAReadyPlayerAndKeepsToTheirLevel() throws Exception {
        Anomalies rifts = Anomalies.get(server());
        // Grace days, readiness counts and the next rift day are saved so the finally block can
        // restore them.
        int grace = AtlasConfig.ANOMALY_GRACE_DAYS.get();
        List<? extends Integer> need = AtlasConfig.ANOMALY_READINESS_SPELLS.get();
        int next = rifts.nextDay();
        try {
            TestHost.chat("/spellatlas anomaly stop all");
            // Clears any pending rift so only the scheduled try below can open one.
            rifts.setPending(null);
            AtlasConfig.ANOMALY_GRACE_DAYS.set(0);
            // Nobody has cast 100000 spells: the day's try moves to tomorrow.
            AtlasConfig.ANOMALY_READINESS_SPELLS.set(List.of(100_000));
            // The command with argument 0 lets the rift system try again within the next ticks;
            // with no ready player the try moves to the day after Challenges.day().
            TestHost.chat("/spellatlas anomaly next 0");
            serverTicks(200);
            assertEquals(0, rifts.open());
            assertEquals(Challenges.day() + 1, rifts.nextDay());

            // Everyone is ready for Easy and nothing more.
            AtlasConfig.ANOMALY_READINESS_SPELLS.set(List.of(0, 100_000));
            TestHost.chat("/spellatlas anomaly next 0");
            serverTicks(200);
            assertEquals(1, rifts.open());
            assertEquals(Anomalies.Level.EASY, rifts.all().getFirst().level);
            assertEquals(List.of("easy"), ClientAtlas.rifts().rifts().stream().map(v -> v.level()).toList());
        } finally {
            AtlasConfig.ANOMALY_GRACE_DAYS.set(grace);
            AtlasConfig.ANOMALY_READINESS_SPELLS.set(need);
            TestHost.chat("/spellatlas anomaly stop all");
            rifts.setNext(next);
        }
    }

    // ------------------------------------------------------------------ nemeses

    @Test
    void killerBecomesANemesisThatRanksEscapesAmbushesAndFalls() throws Exception {
        // Only Bob's UUID is kept, because each respawn replaces his ServerPlayer object; now(bob)
        // fetches the current one.
        UUID bob = player("nem_bob", 4000.5, 0.5, false).getUUID();
        // Carl stands 30 blocks off to see the server-wide birth message.
        ServerPlayer carl = player("nem_carl", 4030.5, 0.5, false);
        ServerPlayer dev = TestHost.serverPlayer();
        Nemeses nemeses = Nemeses.get(server());
        List<String> events = new ArrayList<>();
        // Records each nemesis event as its id and kind, to check their order at the end.
        Consumer<NemesisEvent> listener = e -> events.add(e.getNemesisId() + " " + e.getKind());
        NeoForge.EVENT_BUS.addListener(NemesisEvent.class, listener);
        try {
            // A mob that kills a player becomes a nemesis by chance: zombies kill Bob until one does.
            Zombie body = null;
            Nemeses.Nemesis x = null;
            // Up to 300 tries. After the first, Bob respawns and the last zombie leaves; a new
            // zombie beside him kills him, and the loop stops as soon as a nemesis targets him.
            for (int i = 0; i < 300 && x == null; i++) {
                if (i > 0) respawn(bob, body);
                body = spawn(EntityType.ZOMBIE, now(bob).getX() + 1, now(bob).getZ());
                hit(now(bob), body);
                x = nemeses.all().stream().filter(n -> bob.equals(n.target)).findFirst().orElse(null);
            }
            assertNotNull(x, "no nemesis in 300 deaths");
            String name = name(now(bob));
            assertEquals(Nemeses.Rank.SCOUT, x.rank());
            assertTrue(chat(carl).stream().anyMatch(l -> l.endsWith("rose from the death of " + name + "!")));
            Nemeses.Nemesis nemesis = x;
            assertEquals(List.of(name), view(x.id).victims());
            // Its traits show once found.
            assertTrue(view(x.id).weaknesses().stream().allMatch(t -> t.equals("?") || nemesis.known.contains(t)));

            // It kills Bob again and ranks up.
            respawn(bob, null);
            hit(now(bob), body);
            assertEquals(Nemeses.Rank.VETERAN.ordinal(), view(x.id).rank());
            respawn(bob, null);

            // Worn down, it flees and takes a scar against what hurt it (weapons).
            body.setHealth(body.getMaxHealth() * 0.1F);
            for (int i = 0; i < 500 && x.entity != null; i++) hit(body, carl, 0.001F);
            assertTrue(body.isRemoved() && x.escapes == 1, "it did not escape");
            assertEquals(List.of("armor"), view(x.id).scars());

            // It waits in its lair for whoever comes near.
            ServerPlayer victim = now(bob);
            // Three blocks from the lair, within range for it to appear and greet its victim.
            victim.moveTo(x.lair.getX() + 3, Y, x.lair.getZ());
            serverTicks(40);
            assertNotNull(Nemeses.live(server(), x), "it is not back in its lair");
            assertTrue(chat(victim).contains(x.name().getString() + " awaits you in its lair."));

            // On its day it ambushes its victim far from home.
            victim.moveTo(6000.5, Y, 0.5);
            carl.moveTo(6003.5, Y, 0.5);
            x.nextAmbush = Challenges.day();
            serverTicks(220);
            Mob ambusher = Nemeses.live(server(), x);
            assertNotNull(ambusher, "no ambush");
            assertTrue(ambusher.distanceTo(victim) < 25);
            assertTrue(chat(victim).contains(x.name().getString() + " ambushes you!"));
            // After ambushing, the next ambush day is set later than today.
            assertTrue(x.nextAmbush > Challenges.day());

            // Its lair on the map, and nothing for an unknown id.
            int before = dev.chatLog().size();
            // The second MapMods flag picks the other waypoint format; id -1 matches no nemesis
            // and adds nothing, so one line is expected.
            PacketDistributor.sendToServer(new AtlasPayloads.MapMods(false, true));
            PacketDistributor.sendToServer(new AtlasPayloads.NemesisWaypoint(x.id));
            PacketDistributor.sendToServer(new AtlasPayloads.NemesisWaypoint(-1));
            PacketDistributor.sendToServer(new AtlasPayloads.MapMods(false, false));
            assertEquals(List.of("[name:\"Lair " + x.first + "\", x:" + x.lair.getX() + ", y:" + x.lair.getY() + ", z:"
                    + x.lair.getZ() + ", dim:minecraft:overworld]"), chat(dev).subList(before, chat(dev).size()));

            // Carl helps, its victim finishes it: both are paid, the victim double.
            int victimPoints = data(victim).points();
            int carlPoints = data(carl).points();
            // Carl's one-point hit makes him a helper before the victim lands the killing blow.
            hit(ambusher, carl, 1);
            hit(ambusher, victim, 100_000);
            assertFalse(nemeses.all().contains(x));
            int carlGain = data(carl).points() - carlPoints;
            // Carl must gain something, and the victim at least twice Carl's gain.
            assertTrue(carlGain > 0 && data(victim).points() - victimPoints >= 2 * carlGain);
            assertTrue(chat(victim).contains("Revenge! You defeated " + x.name().getString() + "."));
            assertTrue(ClientAtlas.nemeses().nemeses().stream().noneMatch(v -> v.id() == nemesis.id)
                    && ClientAtlas.nemeses().fallen().stream().anyMatch(f -> f.first().equals(nemesis.first)));
            // Only this nemesis's events are kept, so other nemeses cannot change the expected
            // sequence.
            assertEquals(List.of(x.id + " BORN", x.id + " RANKED_UP", x.id + " ESCAPED", x.id + " DEFEATED"),
                    events.stream().filter(e -> e.startsWith(nemesis.id + " ")).toList());
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
            // now(bob) gives the current player object, since the first one was replaced by
            // respawns.
            logout(now(bob), carl);
        }
    }

    /**
     * Checks that a nemesis whose only strength is an immunity still gains the full strength count
     * of its new rank.
     */
    @Test
    void anImmuneNemesisStillGrowsTheStrengthsOfItsNextRank() {
        ServerPlayer victim = player("nem_dana", 4100.5, 0.5, false);
        Nemeses nemeses = Nemeses.get(server());
        Zombie body = spawn(EntityType.ZOMBIE, victim.getX() + 1, victim.getZ());
        // createFor makes a nemesis targeting the victim; the newest entry in all() is taken as
        // that one.
        assertTrue(nemeses.createFor(victim));
        Nemeses.Nemesis x = nemeses.all().getLast();
        try {
            // A champion whose resistance became immunity, one kill short of warlord.
            x.points = Balance.i("nemesis.rankPoints_warlord") - Balance.i("nemesis.killPoints");
            x.strengths.clear();
            x.strengths.add("immune:" + x.school);
            // The zombie's kill must count for x, as the rank assertion below relies on.
            hit(victim, body);
            assertEquals(Nemeses.Rank.WARLORD, x.rank());
            assertEquals(Balance.i("nemesis.strengths_warlord"), x.strengths.size(), x.strengths.toString());
        } finally {
            // The nemesis is removed by id so later tests do not find it.
            nemeses.remove(server(), x.id);
            logout(victim);
        }
    }

    /**
     * Current player object for a UUID, which changes after each respawn.
     */
    private static ServerPlayer now(UUID player) {
        return server().getPlayerList().getPlayer(player);
    }

    private static void hit(ServerPlayer victim, Mob by) {
        // A thousand damage from a mob attack is meant to kill the player outright.
        victim.hurt(by.damageSources().mobAttack(by), 1000);
    }

    /** Back to life after a death, where it died and open to hits at once; the killer (if given) leaves. */
    private static void respawn(UUID dead, Mob killer) {
        // The killer leaves before the respawn, so it cannot hit the new body.
        if (killer != null) killer.discard();
        ServerPlayer p = now(dead);
        // respawn returns a new ServerPlayer; the old object is still used below for the death
        // position.
        ServerPlayer back = server().getPlayerList().respawn(p, false, Entity.RemovalReason.KILLED);
        // The new body goes back where the old one died, with spawn protection removed.
        unguarded(back).moveTo(p.getX(), Y, p.getZ());
    }

    /** The nemesis as the client's list shows it. */
    private static AtlasPayloads.NemesisView view(int id) {
        // Fails the test if the client's nemesis list has no entry with that id.
        return ClientAtlas.nemeses().nemeses().stream().filter(v -> v.id() == id).findFirst().orElseThrow();
    }

    // ------------------------------------------------------------------ duels

    @Test
    void duelsInviteCountDownGuardAndSettleByForfeitAndTime() throws Exception {
        ServerPlayer dev = TestHost.serverPlayer();
        // Bob's connection records payloads so his DuelInfo rows can be read; both players stand
        // four blocks from Dev.
        ServerPlayer bob = player("duel_bob", dev.getX() + 4, dev.getZ(), true);
        ServerPlayer carl = player("duel_carl", dev.getX(), dev.getZ() + 4, false);
        int limit = AtlasConfig.DUEL_TIME_LIMIT.get();
        try {
            // Challenging oneself does nothing; an invite by payload reaches its target.
            int before = dev.chatLog().size();
            // A self-challenge must add nothing to Dev's chat.
            PacketDistributor.sendToServer(new AtlasPayloads.DuelInvite(dev.getUUID(), List.of()));
            assertEquals(before, dev.chatLog().size());
            // An unknown option does not stop the invite: Bob's newest line starts with Dev's name
            // and rating.
            PacketDistributor.sendToServer(new AtlasPayloads.DuelInvite(bob.getUUID(), List.of("no_such_option")));
            assertTrue(chat(bob).getLast().startsWith(name(dev) + " (rating "));

            // Carl against Bob (his invite replaces Dev's): no harm during the countdown, then the hits land; Bob gives up.
            as(carl, "/duel " + name(bob));
            as(bob, "/duel accept");
            // A hit during the countdown must leave Bob at full health.
            hit(bob, carl, 3);
            assertEquals(bob.getMaxHealth(), bob.getHealth(), "a hit during the countdown");
            // Seventy ticks take the duel past its countdown, so the next hit lands in full.
            serverTicks(70);
            hit(bob, carl, 3);
            assertEquals(bob.getMaxHealth() - 3, bob.getHealth());
            int carlPoints = data(carl).points();
            as(bob, "/duel forfeit");
            assertNull(Duels.duelOf(bob.getUUID()));
            assertTrue(chat(bob).contains(name(carl) + " won the duel against " + name(bob) + " (forfeit)."));
            assertTrue(data(carl).points() > carlPoints);
            // Bob's own row from the newest DuelInfo: no wins, one loss, no draws after his
            // forfeit.
            AtlasPayloads.DuelRow own = duelInfos(bob).getLast().own();
            assertEquals(List.of(0, 1, 0), List.of(own.wins(), own.losses(), own.draws()));

            // Time runs out: a draw.
            AtlasConfig.DUEL_TIME_LIMIT.set(30);
            as(bob, "/duel " + name(carl));
            as(carl, "/duel accept");
            // The 30 s limit is 600 ticks at 20 per second; 40 more ticks let the end play out.
            serverTicks(30 * 20 + 40);
            assertNull(Duels.duelOf(bob.getUUID()), "no end at the time limit");
            assertTrue(chat(carl).contains("The duel of " + name(bob) + " and " + name(carl) + " ended in a draw."));
            assertEquals(1, duelInfos(bob).getLast().own().draws());
        } finally {
            AtlasConfig.DUEL_TIME_LIMIT.set(limit);
            logout(bob, carl);
        }
    }

    private static List<AtlasPayloads.DuelInfo> duelInfos(ServerPlayer p) {
        // Decodes every recorded payload of the DuelInfo type sent to that player.
        return sent(p, AtlasPayloads.DuelInfo.TYPE, AtlasPayloads.DuelInfo.CODEC);
    }

    // ------------------------------------------------------------------ familiar

    @Test
    void familiarComesWithAffinityFollowsAndStrikesWithItsSchool() throws Exception {
        ServerPlayer dev = TestHost.serverPlayer();
        AtlasData devData = data(dev);
        // Copies of the affinity state and familiar flag, to restore in the finally block.
        List<String> chosen = List.copyOf(devData.affinityChosen());
        Map<String, Double> affinity = Map.copyOf(devData.affinity());
        boolean off = devData.familiarOff();
        var at = dev.position();
        try {
            devData.affinityChosen().clear();
            devData.affinity().clear();
            devData.familiarOff(false);
            // The cleared data is stored back on the player so the shop action sees no affinity.
            dev.setData(SpellAtlas.DISCOVERED, devData);
            dev.moveTo(8000.5, Y, 40.5);
            serverTicks(601); // past the school of any spell Dev cast lately
            // With no affinity, switching on only reports the affinity a familiar needs.
            PacketDistributor.sendToServer(new AtlasPayloads.ShopAction("familiar", "on"));
            assertEquals("A familiar comes at 25% affinity.", chat(dev).getLast());
            // Slot 0 takes ice as a chosen affinity school; the reward then gives it affinity.
            PacketDistributor.sendToServer(new AtlasPayloads.ChooseAffinity(0, "irons_spellbooks:ice"));
            TestHost.chat("/spellatlas reward " + name(dev) + " affinity 500");
            serverTicks(21);
            SchoolFamiliar familiar = Familiars.of(dev);
            assertNotNull(familiar, "none at half affinity");
            assertEquals("irons_spellbooks:ice", familiar.school());

            dev.moveTo(dev.getX() + 10, Y, dev.getZ());
            serverTicks(20);
            // After 20 ticks it must be within MAX_DISTANCE plus one block of Dev, who moved ten
            // blocks away.
            assertTrue(familiar.distanceTo(dev) < SchoolFamiliar.MAX_DISTANCE + 1, "it did not follow");

            // It strikes its owner's foe with its school's effect; a mob nobody fought is left alone.
            Zombie devFoe = tough(spawn(EntityType.ZOMBIE, dev.getX() + 4, dev.getZ()));
            Zombie idle = tough(spawn(EntityType.ZOMBIE, dev.getX() - 4, dev.getZ()));
            hit(devFoe, dev, 1);
            serverTicks(120);
            // Dev's hit alone leaves 499, so any lower health plus slowness shows the familiar
            // struck.
            assertTrue(devFoe.getHealth() < 499 && devFoe.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "no ice bolt");
            assertEquals(500, idle.getHealth());

            PacketDistributor.sendToServer(new AtlasPayloads.ShopAction("familiar", "off"));
            serverTicks(40);
            // Forty ticks after switching off, the entity is removed and the lookup is empty.
            assertTrue(familiar.isRemoved() && Familiars.of(dev) == null);
            PacketDistributor.sendToServer(new AtlasPayloads.ShopAction("familiar", "on"));
            // Switching back on gives a familiar right away, with no ticks needed.
            assertNotNull(Familiars.of(dev));
            assertEquals("Your familiar comes to your side.", chat(dev).getLast());
        } finally {
            // Data is read again because the test changed it, then the saved lists and map are put
            // back.
            devData = data(dev);
            devData.affinityChosen().clear();
            devData.affinityChosen().addAll(chosen);
            devData.affinity().clear();
            devData.affinity().putAll(affinity);
            dev.setData(SpellAtlas.DISCOVERED, devData);
            Familiars.setOff(dev, off);
            dev.moveTo(at.x, at.y, at.z);
        }
    }

    // ------------------------------------------------------------------ loot magnet

    @Test
    void magnetTakesKillDropsOnlyWhileOn() throws Exception {
        ServerPlayer dev = TestHost.serverPlayer();
        AtlasData devData = data(dev);
        List<String> spells = List.copyOf(devData.spells());
        boolean off = devData.magnetOff();
        var at = dev.position();
        // Rotten flesh Dev held before, the base for each count below.
        int flesh = dev.getInventory().countItem(Items.ROTTEN_FLESH);
        ServerPlayer bob = player("magnet_bob", 10_000.5, 10.5, false);
        try {
            // Dev gets as many spells as the magnet unlock needs, taken from the start of the
            // atlas list.
            AtlasSpells.all().stream().limit(AtlasConfig.LOOT_MAGNET_UNLOCK.get())
                    .forEach(spell -> devData.spells().add(spell.getSpellId()));
            dev.setData(SpellAtlas.DISCOVERED, devData);
            dev.moveTo(10_000.5, Y, 0.5);
            PacketDistributor.sendToServer(new AtlasPayloads.ShopAction("magnet", "on"));
            // The zombie's drop goes into Dev's inventory, so his flesh count rises by one.
            assertEquals(flesh + 1, killFor(dev), "the drop of Dev's kill is taken");
            assertEquals(0, killFor(bob), "Bob has no magnet yet: it stays on the ground");
            // Bob's drop stays as one item entity within four blocks of him.
            assertEquals(1, bob.level().getEntitiesOfClass(ItemEntity.class, bob.getBoundingBox().inflate(4)).size());

            PacketDistributor.sendToServer(new AtlasPayloads.ShopAction("magnet", "off"));
            assertEquals(flesh + 1, killFor(dev), "the magnet is off");
        } finally {
            AtlasData after = data(dev);
            // retainAll drops only the spells added above, keeping those Dev had.
            after.spells().retainAll(spells);
            dev.setData(SpellAtlas.DISCOVERED, after);
            LootMagnet.setOff(dev, off);
            for (ItemStack stack : dev.getInventory().items) {
                if (stack.is(Items.ROTTEN_FLESH)) {
                    // Each flesh stack shrinks by the smaller of its size and the current excess,
                    // recounted each time; for example, with 3 flesh before and one stack of 5
                    // now, it shrinks by 2 and later stacks by 0.
                    stack.shrink(Math.min(stack.getCount(), dev.getInventory().countItem(Items.ROTTEN_FLESH) - flesh));
                }
            }
            dev.moveTo(at.x, at.y, at.z);
            logout(bob);
        }
    }

    /** The player kills a zombie beside them; the rotten flesh they then carry. */
    private int killFor(ServerPlayer p) {
        // A thousand damage kills the zombie two blocks away; the count reflects any pickup from
        // its drop.
        hit(spawn(EntityType.ZOMBIE, p.getX() + 2, p.getZ()), p, 1000);
        return p.getInventory().countItem(Items.ROTTEN_FLESH);
    }

    // ------------------------------------------------------------------ reactions

    @Test
    void twoSchoolsOnOneTargetReactAndTheFirstTimeIsADiscovery() throws Exception {
        ServerPlayer dev = TestHost.serverPlayer();
        String fireIce = "spell_atlas:fire_ice";
        // remove returns whether Dev already knew the reaction, and leaves him not knowing it
        // either way.
        boolean known = data(dev).reactions().remove(fireIce);
        Consumer<String> toast = ClientAtlas.onReaction;
        List<String> found = new ArrayList<>();
        List<String> discovered = new ArrayList<>();
        Consumer<ReactionDiscoveredEvent> listener = e -> discovered.add(name(e.getPlayer()) + " " + e.getReactionId());
        ServerPlayer bob = player("react_bob", 12_000.5, 0.5, false);
        NeoForge.EVENT_BUS.addListener(ReactionDiscoveredEvent.class, listener);
        // Client reaction toasts are recorded instead of shown, until the saved hook is put back.
        ClientAtlas.onReaction = found::add;
        try {
            // Sends Dev's known reactions after the removal, so the client starts without
            // fire_ice.
            ReactionEvents.sync(dev);
            Zombie target = tough(spawn(EntityType.ZOMBIE, 12_001.5, 10.5));
            Zombie near = tough(spawn(EntityType.ZOMBIE, 12_002.5, 11.5));
            // Bob's fire marks it, Dev's ice sets it off: a splash hits the mob beside it.
            cast("firebolt", bob, CastSource.SCROLL, target);
            cast("icicle", dev, CastSource.COMMAND, target);
            assertTrue(near.getHealth() < 500, "no splash");
            assertEquals(List.of(fireIce), found);
            assertTrue(ClientAtlas.knowsReaction(fireIce));
            // The partner who left the mark learns it too.
            assertEquals(List.of(name(dev) + " " + fireIce, name(bob) + " " + fireIce), discovered);

            // Again, after the target's cooldown: it goes off, but is no discovery any more.
            serverTicks(AtlasConfig.REACTION_COOLDOWN.get() * 20 + 1);
            float nearBefore = near.getHealth();
            cast("blaze_storm", bob, CastSource.SCROLL, target);
            cast("ray_of_frost", dev, CastSource.COMMAND, target);
            assertTrue(near.getHealth() < nearBefore, "no second reaction");
            // Still one toast and two discoveries: the second reaction went off but discovered
            // nothing.
            assertEquals(List.of(1, 2), List.of(found.size(), discovered.size()));

            // A second school after the window has closed sets nothing off.
            Zombie late = tough(spawn(EntityType.ZOMBIE, 12_001.5, 30.5));
            Zombie lateNear = tough(spawn(EntityType.ZOMBIE, 12_002.5, 31.5));
            cast("lightning_bolt", bob, CastSource.SCROLL, late);
            // The window, in seconds, passes in ticks before the second school arrives.
            serverTicks(AtlasConfig.REACTION_WINDOW.get() * 20 + 1);
            cast("cone_of_cold", dev, CastSource.COMMAND, late);
            assertEquals(500, lateNear.getHealth());
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
            ClientAtlas.onReaction = toast;
            // If Dev did not know the reaction before, the one learned here is removed; if he did,
            // the removal above was undone by rediscovery.
            if (!known) data(dev).reactions().remove(fireIce);
            ReactionEvents.sync(dev);
            logout(bob);
        }
    }

    // ------------------------------------------------------------------ school relations

    @Test
    void relatedSchoolsChangeSpellDamageByTheMobsSchool() throws Exception {
        ServerPlayer bob = player("rel_bob", 14_000.5, 0.5, false);
        try {
            // A skeleton seen casting blood magic is a blood mob (the bestiary keeps its spells).
            Skeleton caster = spawn(EntityType.SKELETON, 14_003.5, 0.5);
            // A skeleton's blood spell is recorded in the bestiary, which makes skeletons blood
            // mobs.
            cast("blood_slash", caster, CastSource.MOB, bob);
            assertEquals("irons_spellbooks:blood",
                    SchoolRelations.mainSchool(Bestiary.get(server()).spellsOf("minecraft:skeleton")));
            serverTicks(1201); // the mobs' schools are looked up afresh after 1200 ticks
            double strength = AtlasConfig.RELATION_STRENGTH.get();
            // Holy beats blood; ender has no relation; blood on blood is the same school.
            assertEquals(5 * (1 + 0.15 * strength), damage(bob, "wisp"), 1e-3);
            assertEquals(4, damage(bob, "magic_missile"), 1e-3);
            // Base 8 scaled by the same-school factor; a factor of 1 leaves it at 8 whatever the
            // strength.
            assertEquals(8 * (1 + (AtlasConfig.SAME_SCHOOL.get() - 1) * strength), damage(bob, "blood_slash"), 1e-3);
        } finally {
            // Clears the skeleton's recorded spells so later tests see no blood school.
            Bestiary.get(server()).clear("minecraft:skeleton");
            logout(bob);
        }
    }

    /** What the player's spell (at level 1) takes off a fresh skeleton. */
    private float damage(ServerPlayer p, String spell) {
        // A fresh tough skeleton three blocks off on both axes, so earlier damage cannot count.
        Skeleton target = tough(spawn(EntityType.SKELETON, p.getX() + 3, p.getZ() + 3));
        cast(spell, p, CastSource.COMMAND, target);
        // It leaves the level before its health is read; the read still shows the damage taken.
        target.discard();
        return 500 - target.getHealth();
    }

    // ------------------------------------------------------------------ hunter and bestiary

    @Test
    void magicMobKillsFeedHuntsBeastTiersAndTheSavedBestiary() throws Exception {
        ServerPlayer bob = player("beast_bob", 16_000.5, 0.5, true);
        // The profile is kept so Bob can log back in with the same UUID.
        GameProfile profile = bob.getGameProfile();
        try {
            // Seen casting: the bestiary learns the skeleton's spell, and Bob has seen one.
            Skeleton first = spawn(EntityType.SKELETON, 16_003.5, 0.5);
            cast("blood_slash", first, CastSource.MOB, bob);
            // Bob's newest BeastLog lists the skeleton as seen.
            assertEquals(List.of("minecraft:skeleton"), beastLogs(bob).getLast().seen());

            // Kills count into the hunt and the beast's tier; the tier's tree points are paid once.
            int kills = Bestiary.get(server()).kills("minecraft:skeleton");
            hit(first, bob, 1000);
            assertEquals(Map.of("minecraft:skeleton", 1),
                    sent(bob, AtlasPayloads.Hunts.TYPE, AtlasPayloads.Hunts.CODEC).getLast().hunts());
            assertTrue(chat(bob).contains("Bestiary: Skeleton reached tier II"));
            hit(spawn(EntityType.SKELETON, 16_003.5, 2.5), bob, 1000);
            assertEquals(2, data(bob).hunts().get("minecraft:skeleton"));
            // One bestiary tree-point line after two kills shows the tier is paid once.
            assertEquals(List.of("+" + Balance.i("tree.beastDefeated") + " tree points (bestiary)"),
                    chat(bob).stream().filter(l -> l.endsWith("(bestiary)")).toList());

            // The client asks for the bestiary and gets it.
            PacketDistributor.sendToServer(new AtlasPayloads.BestiaryRequest());
            AtlasPayloads.Beast beast = ClientAtlas.bestiary().beasts().stream()
                    .filter(b -> b.type().equals("minecraft:skeleton")).findFirst().orElseThrow();
            assertTrue(beast.kills() == kills + 2 && beast.spells().contains("irons_spellbooks:blood_slash"));

            // Saved with the world.
            server().overworld().getDataStorage().save();
            var file = server().getWorldPath(LevelResource.ROOT).resolve("data/spell_atlas_bestiary.dat");
            var saved = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data");
            assertEquals(kills + 2, saved.getCompound("minecraft:skeleton").getInt("kills"));

            // What Bob knows comes back at his next login.
            logout(bob);
            // Logging back in with the same profile and a recording connection; the first BeastLog
            // then holds what he knew.
            bob = login(profile, 16_000.5, 0.5, true);
            assertEquals(List.of("minecraft:skeleton"), beastLogs(bob).getFirst().seen());

            // The Overworld page (three species) finishes at the first kill of its last species,
            // a type the bestiary records only with that kill's drops.
            for (String type : List.copyOf(Bestiary.get(server()).types())) {
                if (!type.equals("minecraft:skeleton")) Bestiary.get(server()).clear(type);
            }
            Zombie zombie = spawn(EntityType.ZOMBIE, 16_003.5, 4.5);
            // The zombie casts first so the bestiary records it; the pyromancer is recorded only
            // through its kill.
            cast("blood_slash", zombie, CastSource.MOB, bob);
            hit(zombie, bob, 1000);
            hit(spawn(EntityRegistry.PYROMANCER.get(), 16_003.5, 6.5), bob, 1000);
            assertTrue(chat(bob).stream().anyMatch(l -> l.startsWith("Bestiary page Overworld finished!")));
        } finally {
            // Clears the three species touched here.
            for (String type : List.of("minecraft:skeleton", "minecraft:zombie", "irons_spellbooks:pyromancer")) {
                Bestiary.get(server()).clear(type);
            }
            logout(bob);
        }
    }

    private static List<AtlasPayloads.BeastLog> beastLogs(ServerPlayer p) {
        return sent(p, AtlasPayloads.BeastLog.TYPE, AtlasPayloads.BeastLog.CODEC);
    }

    // ------------------------------------------------------------------ difficulty

    @Test
    void newHostilesScaleToThePlayersNearAndElitesPay() throws Exception {
        ServerPlayer bob = player("power_bob", 18_000.5, 0.5, true);
        ServerPlayer carl = player("power_carl", 18_003.5, 0.5, false);
        // Elite chances are saved, then set to zero so the plain zombie cannot become elite.
        double base = AtlasConfig.ELITE_BASE.get();
        double perTier = AtlasConfig.ELITE_PER_TIER.get();
        try {
            // Bob is strong (spell power 2: 30; armour 20: 7), Carl is new (0): their average, 18, is tier 2.
            bob.getAttribute(AttributeRegistry.SPELL_POWER).setBaseValue(2);
            bob.getAttribute(Attributes.ARMOR).setBaseValue(20);
            // 30 from spell power 2 plus 7 from armour 20 gives 37.
            assertEquals(37, Difficulty.power(bob));
            AtlasConfig.ELITE_BASE.set(0.0);
            AtlasConfig.ELITE_PER_TIER.set(0.0);
            Zombie plain = spawn(EntityType.ZOMBIE, 18_001.5, 3.5);
            // The average with Carl, (37 + 0) / 2, is 18 as the code comment states, which is tier
            // 2 and not elite.
            assertEquals(new Difficulty.Scale(2, false), Difficulty.scale(plain));
            // Tier 2 adds 0.2 of the health bonus; with a bonus of 1.0, that is 20 × 1.2 = 24.
            assertEquals(20 * (1 + 0.2 * AtlasConfig.MAX_HEALTH_BONUS.get()), plain.getMaxHealth(), 1e-3);
            // Four hundred blocks from everyone, no player is near, so the zombie is not scaled.
            Zombie alone = spawn(EntityType.ZOMBIE, 18_400.5, 0.5);
            assertEquals(Difficulty.Scale.NONE, Difficulty.scale(alone));
            assertEquals(20, alone.getMaxHealth());

            // A base chance of 1.0 makes the next new hostile an elite.
            AtlasConfig.ELITE_BASE.set(1.0);
            Zombie elite = spawn(EntityType.ZOMBIE, 18_001.5, 5.5);
            assertEquals("Elite Zombie", elite.getCustomName().getString());
            int points = data(carl).points();
            hit(elite, carl, 1000);
            // An elite kill pays exactly the configured elite points.
            assertEquals(points + AtlasConfig.POINTS_ELITE.get(), data(carl).points());
            assertFalse(carl.getInventory().isEmpty(), "no elite loot");

            // Each player is told their power.
            serverTicks(100);
            var power = sent(bob, AtlasPayloads.PowerState.TYPE, AtlasPayloads.PowerState.CODEC).getLast();
            assertEquals(List.of(37, 4), List.of(power.power(), power.tier()));
        } finally {
            AtlasConfig.ELITE_BASE.set(base);
            AtlasConfig.ELITE_PER_TIER.set(perTier);
            logout(bob, carl);
        }
    }
}
