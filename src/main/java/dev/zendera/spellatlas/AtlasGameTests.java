package dev.zendera.spellatlas;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.channel.embedded.EmbeddedChannel;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-game tests for the biggest systems: nemesis, anomalies, duels,
 * goals and the rest.
 */
@GameTestHolder("spell_atlas")
@PrefixGameTestTemplate(false)
public final class AtlasGameTests {

    private AtlasGameTests() {
        
    }

    /**
     * Counts test players made since the class was loaded, so each one gets its own name. The
     * count is shared by all tests in the run.
     */
    private static int made;

    /** A fake player whose permission level the tests set themselves. */
    private static final class TestPlayer extends FakePlayer {
        /**
         * Starts at 0, so a new test player passes only hasPermissions(0). op raises it to 4 and
         * cleanBuilds sets it back to 0.
         */
        int permission;

        TestPlayer(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
        }

        /**
         * Permission comes from the field and not from any server op list, so a test can grant or
         * take it in one assignment.
         */
        @Override
        public boolean hasPermissions(int level) {
            return permission >= level;
        }

        /**
         * Every damage source reaches the player here. The duel and damage tests hit test players
         * and read their health.
         */
        @Override
        public boolean isInvulnerableTo(DamageSource source) {
            return false;
        }

        /**
         * Lets one test player hurt another, which the duel tests rely on.
         */
        @Override
        public boolean canHarmPlayer(Player other) {
            return true;
        }

        /** Test players die like any other: through the death event. */
        @Override
        public void die(DamageSource source) {
            // Only the NeoForge death event is fired, so handlers that react to a death still see
            // test players die.
            CommonHooks.onLivingDeath(this, source);
        }
    }

    /**
     * Makes a test player at x and z relative to the test structure, always at relative height 2.
     * The reflection below needs the field names connection, channel, spawnInvulnerableTime,
     * players and playersByUUID to exist. If one of them is missing, the test fails with an
     * assertion error and does not crash.
     */
    private static ServerPlayer player(GameTestHelper h, double x, double z) {
        ServerLevel level = h.getLevel();
        // Each player gets a random UUID and a fresh name, so the first is atlas_test_1, the next
        // atlas_test_2, and so on.
        TestPlayer p = new TestPlayer(level, "atlas_test_" + (++made));
        Vec3 at = h.absoluteVec(new Vec3(x, 2, z));
        // Positions are in world coordinates, so the relative spot is converted first.
        p.moveTo(at.x, at.y, at.z, 0, 0);
        // The player joins the level before its connection is patched. The channel swap below
        // reads p.connection, and the player-list entries point at a player already in the level.
        level.addNewPlayer(p);
        // Without a channel the packets sent to the test player would fail on a null;
        // an embedded channel collects them in memory.
        try {
            Field common = ServerCommonPacketListenerImpl.class.getDeclaredField("connection");
            common.setAccessible(true);
            Connection connection = (Connection) common.get(p.connection);
            Field channel = Connection.class.getDeclaredField("channel");
            channel.setAccessible(true);
            channel.set(connection, new EmbeddedChannel());
            // Spawn invulnerability would block the test hits, so it is dropped.
            Field invulnerable = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
            invulnerable.setAccessible(true);
            invulnerable.setInt(p, 0);

            // Broadcasts and lookups walk the server's player list, so the test player is added to it.
            PlayerList list = level.getServer().getPlayerList();
            Field players = PlayerList.class.getDeclaredField("players");
            Field byUuid = PlayerList.class.getDeclaredField("playersByUUID");
            players.setAccessible(true);
            byUuid.setAccessible(true);
            ((List<ServerPlayer>) players.get(list)).add(p);
            ((Map<UUID, ServerPlayer>) byUuid.get(list)).put(p.getUUID(), p);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a test failure, with the cause in the message.
            throw new GameTestAssertException("cannot register the test player: " + e);
        }
        return p;
    }

    private static int points(ServerPlayer p) {
        // Read fresh on every call, so it reflects any data written since the last read.
        return p.getData(SpellAtlas.DISCOVERED).points();
    }

    /**
     * Throws to fail. Inside succeedWhen and thenWaitUntil a throw means "not yet", and the
     * condition is tried again each tick until the timeout.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new GameTestAssertException(message);
    }

    /**
     * Opens an Easy rift and kills every mob a few ticks after it appears. Passes once the rift
     * has closed after its guardian wave and paid Arcane Points. The 4000-tick timeout has to
     * cover every wave.
     */
    @GameTest(template = "platform", timeoutTicks = 4000)
    public static void anomalyWavesGuardianRewards(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = player(h, 32.5, 32.5);
        int before = points(p);

        SchoolType fire = SchoolRegistry.REGISTRY.get(
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "fire"));
        Anomalies anomalies = Anomalies.get(level.getServer());
        // Easy keeps the run short.
        Anomalies.Rift rift = anomalies.openNear(p, fire, Anomalies.Level.EASY, true);
        // openNear returns null when it finds no spot for the rift.
        check(rift != null, "no place for the rift");
        // Stand next to the rift.
        p.moveTo(rift.pos.getX() + 3, rift.pos.getY(), rift.pos.getZ() + 3, 0, 0);

        // Every tick: record the size and make-up of each new wave and kill its mobs.
        // Each wave should have at least 4 mobs, among them 2 ranged and 2 melee.
        AtomicInteger maxWave = new AtomicInteger();
        // The minimums start at MAX_VALUE so the first wave replaces them. If no wave is ever seen
        // they stay there and pass the >= checks, which leaves the maxWave check to catch a rift
        // that never ran.
        AtomicInteger minWaveSize = new AtomicInteger(Integer.MAX_VALUE);
        AtomicInteger seenWave = new AtomicInteger();
        AtomicInteger minRanged = new AtomicInteger(Integer.MAX_VALUE);
        AtomicInteger minMelee = new AtomicInteger(Integer.MAX_VALUE);
        h.onEachTick(() -> {
            // A wave is recorded once, on the first tick it shows. The guardian wave, numbered
            // waves() + 1, is left out, so the four-mob and two-and-two rules apply only to the
            // normal waves.
            if (rift.wave > seenWave.get() && rift.wave <= rift.level.waves()) {
                seenWave.set(rift.wave);
                // The size counts every UUID in rift.mobs, even those with no loaded entity, while
                // the ranged and melee counts below skip those.
                minWaveSize.set(Math.min(minWaveSize.get(), rift.mobs.size()));
                int ranged = 0, melee = 0;
                for (UUID u : rift.mobs) {
                    Entity e = level.getEntity(u);
                    if (e == null) continue;
                    if (Anomalies.ranged(level, e.getType())) ranged++;
                    else melee++;
                }
                minRanged.set(Math.min(minRanged.get(), ranged));
                minMelee.set(Math.min(minMelee.get(), melee));
            }
            // Runs every tick, so the guardian wave is caught even though the block above ignores
            // it.
            maxWave.set(Math.max(maxWave.get(), rift.wave));
            // The wave is measured above before this loop kills anything in the same tick, so its
            // size is never read from a thinned wave. A copy is iterated so the loop is unaffected
            // if the kills remove mobs from rift.mobs.
            for (UUID u : List.copyOf(rift.mobs)) {
                Entity e = level.getEntity(u);
                // Each mob lives a few ticks before it is killed.
                if (e != null && e.isAlive() && e.tickCount > 5) e.kill();
            }
        });
        h.succeedWhen(() -> {
            // A rift that is no longer in all() has closed.
            check(!anomalies.all().contains(rift), "rift still open at wave " + rift.wave);
            // The guardian wave comes one past the last normal wave. With 3 normal waves, maxWave
            // must reach exactly 4.
            check(maxWave.get() == rift.level.waves() + 1, "guardian wave not reached: " + maxWave.get());
            check(minWaveSize.get() >= 4, "a wave had fewer than 4 mobs: " + minWaveSize.get());
            // And at least 2 of ranged and 2 of melee in each one.
            check(minRanged.get() >= 2 && minMelee.get() >= 2,
                    "a wave lacked 2 ranged and 2 melee: " + minRanged.get() + " ranged, " + minMelee.get() + " melee");
            // Compared with the points from before the rift opened, so any gain counts.
            check(points(p) > before, "no Arcane Points for closing the rift");
        });
    }

    /**
     * Makes a nemesis of a zombie, lets it escape and come back, then kills it. Checks its scar,
     * its return and the rewards. Each wait is bounded by the 1200-tick timeout.
     */
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void nemesisBirthEscapeReturnDefeat(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = player(h, 30.5, 30.5);

        // The zombie is placed next to the player. The checks below require createFor to have
        // chosen this zombie.
        Zombie zombie = h.spawn(EntityType.ZOMBIE, new BlockPos(32, 2, 32));
        // Start from the zombie's bare base health.
        AttributeInstance maxHealth = zombie.getAttribute(Attributes.MAX_HEALTH);
        // Any modifiers the zombie spawned with would otherwise end up in the expected health.
        maxHealth.removeModifiers();
        double base = maxHealth.getBaseValue();

        Nemeses nemeses = Nemeses.get(level.getServer());
        check(nemeses.createFor(p), "no nemesis was made");
        Nemeses.Nemesis x = nemeses.all().stream()
                .filter(n -> zombie.getUUID().equals(n.entity))
                .findFirst().orElse(null);
        check(x != null, "the zombie is not the nemesis");
        check(zombie.hasCustomName(), "the nemesis has no name");
        // A new nemesis is a Scout; the "glass" weakness lowers its health further.
        double expected = base * Balance.d("nemesis.health_scout")
                * (x.weaknesses.contains("glass") ? 0.75 : 1.0);
        // A tolerance of 0.5 absorbs floating-point error in the stacked multipliers.
        check(Math.abs(zombie.getAttributeValue(Attributes.MAX_HEALTH) - expected) < 0.5,
                "a Scout zombie should have " + expected + " health, has " + zombie.getAttributeValue(Attributes.MAX_HEALTH));
        // Its traits are random: the test only checks that it has some.
        check(!x.strengths.isEmpty() && !x.weaknesses.isEmpty(), "no traits");

        int before = points(p);
        h.startSequence()
                .thenExecute(() -> {
                    // Escape: the fire damage it took leaves a scar against fire.
                    x.damage.put("irons_spellbooks:fire", 50.0);
                    // After this, escapes must be 1, the record must hold no entity, and the
                    // zombie must be gone.
                    nemeses.escape(level.getServer(), x, zombie);
                    check(x.escapes == 1 && x.entity == null && !zombie.isAlive(),
                            "the escape did not happen");
                    check(x.scars.contains("irons_spellbooks:fire"), "no scar against fire");
                })
                .thenWaitUntil(() -> {
                    // It comes back in its lair.
                    check(Nemeses.live(level.getServer(), x) != null,
                            "the nemesis did not come back in its lair");
                })
                .thenExecute(() -> {
                    Mob back = Nemeses.live(level.getServer(), x);
                    // 100 000 damage kills it whatever its health. A player-attack source credits
                    // p with the kill.
                    back.hurt(p.damageSources().playerAttack(p), 100_000);
                })
                .thenWaitUntil(() -> {
                    check(!nemeses.all().contains(x), "the nemesis is still there");
                })
                .thenExecute(() -> {
                    check(points(p) > before, "no reward for the defeat");
                    check(p.getData(SpellAtlas.DISCOVERED).nemesesSlain() >= 1,
                            "the victim's defeat was not counted");
                })
                .thenSucceed();
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void affinityBonusManaAndDecay(GameTestHelper h) {
        ServerPlayer p = player(h, 32.5, 32.5);
        String fire = "irons_spellbooks:fire";
        SchoolType school = SchoolRegistry.REGISTRY.get(ResourceLocation.parse(fire));
        double max = Balance.d("affinity.maxPoints");
        Affinity.add(p, fire, max / 2, true);
        Affinity.choose(p, 0, fire);

        AttributeInstance power = p.getAttribute(SchoolAttributes.power(school));
        // power is null when the player lacks that school's attribute. The message then reports
        // "none".
        AttributeModifier modifier = power == null ? null : power.getModifier(
                ResourceLocation.fromNamespaceAndPath("spell_atlas", "affinity/irons_spellbooks/fire"));
        // Rounded to thousandths before comparing. With affinity.power at 0.3 this gives 0.15.
        // Because the tolerance is 1e-6, the modifier's amount must already be rounded the same
        // way.
        double expected = Math.round(0.5 * Balance.d("affinity.power") * 1000.0) / 1000.0;
        check(modifier != null && Math.abs(modifier.amount() - expected) < 1.0e-6,
                "fire power should be +" + expected + ", is " + (modifier == null ? "none" : modifier.amount()));

        // A fire spell at half affinity costs less mana.
        // Sourced as a command: a counted cast would add affinity.castGain to fire, which the
        // decay check below reads as exactly half.
        SpellOnCastEvent cast = new SpellOnCastEvent(p, "irons_spellbooks:fireball", 1, 100, school,
                CastSource.COMMAND);
        // Posted on the event bus so every cast listener can change the mana cost.
        NeoForge.EVENT_BUS.post(cast);
        // Other discounts may add to it, so only an upper bound is checked.
        long mana = Math.round(100.0 * (1.0 - 0.5 * Balance.d("affinity.manaCut")));
        check(cast.getManaCost() <= mana,
                "fire spells should cost " + mana + " mana or less, cost " + cast.getManaCost());

        // A day passes: ice was not used, fire was.
        AtlasData data = p.getData(SpellAtlas.DISCOVERED);
        // Ice gets affinity but stays out of affinityUsed, so it is the school expected to decay.
        data.affinity().put("irons_spellbooks:ice", max / 2);  // not used
        data.affinityUsed().clear();
        data.affinityUsed().add(fire);                          // used
        h.getLevel().setDayTime(72000);
        // Setting the last roll one day before the current day makes rollDay treat exactly one day
        // as passed, so decay applies once.
        data.affinityDay(Challenges.day() - 1);
        Affinity.rollDay(p, data);

        // With decayPerDay 0.1 and a max of 100, ice goes from 50 to 50 × 0.9 = 45.
        double keep = 1.0 - Balance.d("affinity.decayPerDay");
        check(Math.abs(data.affinity().get(fire) - max / 2) < 1.0e-6, "a used school must not decay");
        check(Math.abs(data.affinity().get("irons_spellbooks:ice") - max / 2 * keep) < 1.0e-6,
                "an unused school must decay");
        h.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 200)
    public static void nemesisWeaknessRevealed(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = player(h, 30.5, 30.5);
        Zombie zombie = h.spawn(EntityType.ZOMBIE, new BlockPos(32, 2, 32));

        Nemeses nemeses = Nemeses.get(level.getServer());
        check(nemeses.createFor(p), "no nemesis was made");
        Nemeses.Nemesis x = nemeses.all().stream()
                .filter(n -> zombie.getUUID().equals(n.entity))
                .findFirst().orElseThrow();

        // Make the school of the first registered spell its only, still unknown weakness.
        AbstractSpell firstSpell = SpellRegistry.REGISTRY.stream()
                .filter(sp -> sp.getSchoolType() != null)
                .findFirst().orElse(null);
        check(firstSpell != null, "no spell in the registry");
        // A weakness entry is "weak:" followed by the school id.
        String weak = "weak:" + firstSpell.getSchoolType().getId();
        // With no other traits, any extra damage comes from this weakness alone. known is emptied
        // so the reveal below has something to prove.
        x.strengths.clear();
        x.weaknesses.clear();
        x.weaknesses.add(weak);
        x.known.clear();

        // A fresh zombie has 20 health, so a hit of about 8 leaves it alive and the loss can be
        // read.
        float before = zombie.getHealth();
        // Records the damage events on the zombie for the failure message.
        StringBuilder seen = new StringBuilder();
        Consumer<LivingIncomingDamageEvent> spy = e -> {
            if (e.getEntity() == zombie) seen.append(e.getSource().getClass().getSimpleName())
                    .append(" ").append(e.getAmount()).append("; ");
        };
        // LOWEST runs after the other listeners, so the recorded amount is the one after their
        // changes.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, spy);
        zombie.hurt(SpellDamageSource.source(p, firstSpell), 4.0F);
        // Removed right after the single hit, so only that hit is recorded.
        NeoForge.EVENT_BUS.unregister(spy);
        // 4 damage is expected to land as about 8. The bound of 6 leaves room for other modifiers
        // while still ruling out a plain 4.
        check(before - zombie.getHealth() >= 6.0F, "4 damage of its weak school should hit for about 8, hit for "
                + (before - zombie.getHealth()) + "; nemesis record found: " + (Nemeses.of(level.getServer(), zombie) != null)
                + "; events: " + seen + "; school of icicle: " + firstSpell.getSchoolType().getId());
        check(x.known.contains(weak), "the weakness was not revealed");
        h.succeed();
    }

    /**
     * Null arguments become Optional.empty, so that condition is not set. The first field is
     * always empty here. Non-null ids go through ResourceLocation.parse, which throws on a
     * malformed id.
     */
    private static KillTrigger.Instance kill(String school, Boolean spell, Boolean magic, String target) {
        return new KillTrigger.Instance(Optional.empty(),
                Optional.ofNullable(school).map(ResourceLocation::parse),
                Optional.ofNullable(spell), Optional.ofNullable(magic),
                Optional.ofNullable(target).map(ResourceLocation::parse));
    }

    @GameTest(template = "platform", timeoutTicks = 20)
    public static void killTriggerConditions(GameTestHelper h) {
        KillTrigger.Instance fire = kill("irons_spellbooks:fire", null, null, null);
        // school "" means no spell did the killing.
        check(fire.matches("irons_spellbooks:fire", false, ""), "a fire kill");
        check(!fire.matches("irons_spellbooks:ice", false, ""), "an ice kill is no fire kill");
        check(!fire.matches("", false, ""), "a kill without a spell is no fire kill");
        // spell: true accepts any spell school but rejects "".
        check(kill(null, true, null, null).matches("irons_spellbooks:ice", false, "")
                && !kill(null, true, null, null).matches("", false, ""), "spell: true");
        // "magic_mob" asks about the victim, not about what killed it; target_school narrows its school.
        KillTrigger.Instance magic = kill(null, null, true, null);
        check(magic.matches("", true, "irons_spellbooks:blood")
                && !magic.matches("irons_spellbooks:fire", false, ""), "magic_mob: true");
        // All set conditions must hold together. A holy kill of a blood magic mob matches, but the
        // same kill of an ice one does not.
        KillTrigger.Instance magicBySpell = kill(null, true, true, "irons_spellbooks:blood");
        check(magicBySpell.matches("irons_spellbooks:holy", true, "irons_spellbooks:blood")
                && !magicBySpell.matches("irons_spellbooks:holy", true, "irons_spellbooks:ice"),
                "target_school");
        h.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 40)
    public static void packGoalsProgressAndFinish(GameTestHelper h) {
        ServerPlayer p = player(h, 4.5, 4.5);
        String boss = "spell_atlas:irons_spellbooks_kill_dead_king";
        String chests = "spell_atlas:irons_spellbooks_chests_0"; // 10 chests
        // The message reports how many goals are active, to tell an empty list apart from a
        // missing goal.
        check(PackGoals.active().stream().anyMatch(g -> g.id().equals(boss)),
                "the Iron's boss goal is active; goals: " + PackGoals.active().size());
        // Goals of mods that are not installed stay inactive.
        check(PackGoals.active().stream().noneMatch(g -> g.mods().contains("twilightforest")),
                "goals of absent mods are inactive");

        int before = points(p);
        // Only the goal's own loot table counts: a simple dungeon chest does not.
        PackGoals.progress(p, "loot_chest", "irons_spellbooks:chests/citadel/treasure", 3);
        PackGoals.progress(p, "loot_chest", "minecraft:chests/simple_dungeon", 5);
        AtlasData data = p.getData(SpellAtlas.DISCOVERED);
        check(data.goals().getOrDefault(chests, 0) == 3, "3 of 10 chests, the other table does not count: "
                + data.goals());

        // 1 of 1 — done, paid, registered.
        PackGoals.progress(p, "kill_entity", "irons_spellbooks:dead_king", 1);
        data = p.getData(SpellAtlas.DISCOVERED);
        check(data.claimed().contains("goal:" + boss), "the boss goal is finished");
        // Exactly 10, so nothing else may pay the player between the two reads.
        check(points(p) - before == 10, "paid its 10 points, got " + (points(p) - before));
        // Paid once: a repeated kill must not count for the same goal again.
        PackGoals.progress(p, "kill_entity", "irons_spellbooks:dead_king", 1);
        check(points(p) - before == 10, "a goal pays once");

        // The menu data: the finished goal reports done and its full progress.
        AtlasPayloads.GoalView view = PackGoals.view(p).goals().stream()
                .filter(g -> g.id().equals(boss)).findFirst().orElseThrow();
        // A finished goal must report progress equal to its count, with 1 of 1 here.
        check(view.done() && view.progress() == view.count(), "the view shows it done");

        // A reset clears the progress and the claims.
        PackGoals.reset(p);
        check(p.getData(SpellAtlas.DISCOVERED).goals().isEmpty()
                        && !p.getData(SpellAtlas.DISCOVERED).claimed().contains("goal:" + boss),
                "reset");
        h.succeed();
    }

    @GameTest(template = "platform")
    public static void cosmeticsBuyAndWear(GameTestHelper h) {
        ServerPlayer p = player(h, 4.5, 4.5);
        AtlasData data = p.getData(SpellAtlas.DISCOVERED);
        // The copy from getData is changed and then written back with setData, as everywhere in
        // these tests.
        data.addPoints(100);
        p.setData(SpellAtlas.DISCOVERED, data);
        int before = points(p);
        Cosmetics.act(p, "cosmetic_buy", "prefix_aqua");
        data = p.getData(SpellAtlas.DISCOVERED);
        check(data.cosmetics().contains("prefix_aqua"), "bought");
        // The price comes from the category "prefix", the part of the id before the underscore.
        check(before - points(p) == Cosmetics.cost("prefix"), "paid " + (before - points(p)));
        check(Cosmetics.prefixColour(data) == ChatFormatting.AQUA, "worn at once");

        // Buying what is already owned does not charge again.
        Cosmetics.act(p, "cosmetic_buy", "prefix_aqua");
        check(before - points(p) == Cosmetics.cost("prefix"), "not bought twice");

        // Wearing what is already worn takes it off, and the prefix falls back to GOLD.
        Cosmetics.act(p, "cosmetic_wear", "prefix_aqua");
        check(Cosmetics.prefixColour(p.getData(SpellAtlas.DISCOVERED)) == ChatFormatting.GOLD,
                "second click: default look");
        // Never bought, never worn.
        Cosmetics.act(p, "cosmetic_wear", "trail_stars");
        // The trail was never bought, so worn must stay null after the wear attempt.
        check(Cosmetics.worn(p.getData(SpellAtlas.DISCOVERED), "trail") == null, "cannot wear what is not bought");
        h.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 40)
    public static void arcaneMagnetSwitch(GameTestHelper h) {
        ServerPlayer p = player(h, 20.5, 20.5);
        AtlasData data = p.getData(SpellAtlas.DISCOVERED);
        // Find as many spells as the magnet needs to unlock.
        AtlasSpells.all().stream().filter(AtlasSpells::counts)
                .limit(AtlasConfig.LOOT_MAGNET_UNLOCK.get())
                .forEach(s -> data.spells().add(s.getSpellId()));
        p.setData(SpellAtlas.DISCOVERED, data);
        check(LootMagnet.active(data), "unlocked and on by default");

        // A drop from a player kill, handed straight to the magnet.
        Zombie foe = h.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(22.5, 2, 20.5));
        // Each call makes a new drop in a new list and returns true when the magnet emptied the
        // list. The last argument of the event marks the victim as recently hit.
        Supplier<Boolean> drop = () -> {
            ItemEntity item = new ItemEntity(h.getLevel(), foe.getX(), foe.getY(), foe.getZ(),
                    new ItemStack(Items.ROTTEN_FLESH));
            // A mutable list, because the magnet takes drops out of it. List.of alone could not be
            // changed.
            var drops = new ArrayList<>(List.of(item));
            LootMagnet.onDrops(new LivingDropsEvent(foe,
                    h.getLevel().damageSources().playerAttack(p), drops, true));
            return drops.isEmpty();
        };
        check(drop.get() && p.getInventory().countItem(Items.ROTTEN_FLESH) == 1,
                "on: the drop goes to the inventory");

        // off via the menu switch: the drop stays on the ground.
        LootMagnet.setOff(p, true);
        check(!LootMagnet.active(p.getData(SpellAtlas.DISCOVERED)), "off after the switch");
        check(!drop.get() && p.getInventory().countItem(Items.ROTTEN_FLESH) == 1,
                "off: the drop stays on the ground");

        // The choice survives saving, not just the memory.
        Tag saved = AtlasData.CODEC.encodeStart(NbtOps.INSTANCE, p.getData(SpellAtlas.DISCOVERED)).getOrThrow();
        check(AtlasData.CODEC.parse(NbtOps.INSTANCE, saved).getOrThrow().magnetOff(), "the choice is saved");

        LootMagnet.setOff(p, false);
        check(drop.get() && p.getInventory().countItem(Items.ROTTEN_FLESH) == 2, "on again: pulled again");
        h.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 400)
    public static void familiarStrikesAndGoes(GameTestHelper h) {
        ServerPlayer p = player(h, 8.5, 8.5);
        AtlasData data = p.getData(SpellAtlas.DISCOVERED);
        data.affinityChosen().add("irons_spellbooks:fire");
        // A tenth of the meter for the chosen school is below the unlock share.
        data.affinity().put("irons_spellbooks:fire", Balance.d("affinity.maxPoints") * 0.1);
        p.setData(SpellAtlas.DISCOVERED, data);
        Familiars.update(p);
        check(Familiars.of(p) == null, "no familiar below the unlock share");

        // Half the meter brings a familiar.
        data.affinity().put("irons_spellbooks:fire", Balance.d("affinity.maxPoints") * 0.5);
        p.setData(SpellAtlas.DISCOVERED, data);
        Familiars.update(p);
        SchoolFamiliar f = Familiars.of(p);
        check(f != null && f.school().equals("irons_spellbooks:fire"), "a fire familiar appears");
        // Reached only when f is non-null, since the check above throws otherwise.
        check(f.tier() == Familiars.tier(data) && f.tier() == 2,
                "tier 2 at half affinity, got " + f.tier());
        // The familiar's entity type is never saved with the world.
        check(!SpellAtlas.FAMILIAR.get().canSerialize(), "never saved with the world");

        // It attacks the mob its owner last hurt.
        Zombie foe = h.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(10.5, 2, 8.5));
        // Full health makes any loss below read as a strike by the familiar.
        foe.setHealth(foe.getMaxHealth());
        // The familiar targets the mob its owner last hurt, so this sets its target without a real
        // hit.
        p.setLastHurtMob(foe);
        float full = foe.getMaxHealth();
        h.startSequence()
                .thenWaitUntil(() -> check(foe.getHealth() < full, "the familiar did not strike the owner's foe"))
                .thenExecute(() -> {
                    // It takes on the school of its owner's last spell.
                    Familiars.attune(p, "irons_spellbooks:ice");
                    check(f.school().equals("irons_spellbooks:ice"),
                            "it takes on the school of the last spell, got " + f.school());
                    // The tier still follows the main school.
                    check(f.tier() == 2, "the tier stays from the main school");

                    // Off and gone — and the choice is kept in the save.
                    Familiars.setOff(p, true);
                    check(Familiars.of(p) == null && f.isRemoved(), "sent away");
                    check(p.getData(SpellAtlas.DISCOVERED).familiarOff(), "the choice is kept");
                })
                .thenSucceed();
    }

    /**
     * A duelist who leaves the arena loses the duel, and the ratings change as for a defeat.
     */
    @GameTest(template = "platform", timeoutTicks = 600)
    public static void duelLeavingArenaLoses(GameTestHelper h) {
        ServerPlayer a = player(h, 30.5, 32.5);
        ServerPlayer b = player(h, 34.5, 32.5);
        Duels.invite(a, b);
        Duels.accept(b);
        h.startSequence()
                .thenIdle(90)   // past the countdown
                .thenExecute(() -> a.moveTo(a.getX() + AtlasConfig.DUEL_ARENA_RADIUS.get() + 20,
                        a.getY(), a.getZ(), 0, 0))
                .thenWaitUntil(() -> {
                    check(Duels.duelOf(b.getUUID()) == null, "the duel did not end after leaving the arena");
                })
                .thenExecute(() -> {
                    // The one who left is the one who loses.
                    check(Duels.rating(h.getLevel().getServer(), b.getUUID()) > 1000
                            && Duels.rating(h.getLevel().getServer(), a.getUUID()) < 1000, "the one who left should lose");
                })
                .thenSucceed();
    }

    /**
     * A bystander cannot hurt a duelist; the loser of a duel is left at 1 HP instead of dying,
     * the duel ends and the winner's rating rises.
     */
    @GameTest(template = "platform", timeoutTicks = 600)
    public static void duelOneHpAndRatings(GameTestHelper h) {
        ServerPlayer a = player(h, 30.5, 32.5);
        ServerPlayer b = player(h, 34.5, 32.5);
        ServerPlayer c = player(h, 32.5, 36.5);   // outside the duel
        Duels.invite(a, b);
        Duels.accept(b);
        check(Duels.duelOf(a.getUUID()) != null, "the duel did not start");
        h.startSequence()
                // Wait out the countdown.
                .thenIdle(90)
                .thenExecute(() -> {
                    // Read before the hits, for the failure message.
                    float hp = a.getHealth();
                    boolean active = Duels.duelOf(a.getUUID()) != null;
                    int countdown = active ? Duels.duelOf(a.getUUID()).countdown : -1;
                    // A bystander cannot hurt a duelist.
                    a.hurt(c.damageSources().playerAttack(c), 5);
                    // Exact equality: a blocked hit must not take even a fraction of health.
                    check(a.getHealth() == hp, "a bystander hurt a duelist");

                    // 1000 damage is far above full health, so only the duel rule can leave the
                    // player alive.
                    a.hurt(b.damageSources().playerAttack(b), 1000);
                    check(a.isAlive() && a.getHealth() == 1.0F,
                            "the loser should stay at 1 HP, has " + a.getHealth()
                            + " (duel active before the hit: " + active + ", countdown " + countdown + ")");
                    // The same hit that leaves the loser at 1 HP must also end the duel.
                    check(Duels.duelOf(a.getUUID()) == null, "the duel did not end");
                    check(Duels.rating(h.getLevel().getServer(), b.getUUID()) > 1000,
                            "the winner's rating did not rise");
                })
                .thenSucceed();
    }

    /**
     * The data check reports broken entries in the data files it is handed,
     * also for schools of mods that are not installed.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void dataCheckFindsBrokenEntries(GameTestHelper h) {
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("test", "broken");
        List<Validation.Problem> reactions = Validation.checkReactions(List.of(
                new Reactions.Reaction(rl,
                        List.of("irons_spellbooks:fire"), List.of("irons_spellbooks:fyre"),
                        0xFFFFFF, "minecraft:no_such_item",
                        "minecraft:enchant", "minecraft:block.amethyst_block.resonate",
                        List.of(new Reactions.Effect("explode", 1, 0, 0, 0, 0, "", "target"),
                                new Reactions.Effect("effect", 0, 0, 5, 0, 0, "minecraft:no_such_effect", "caster")),
                        0)));
        check(reactions.stream().anyMatch(p -> p.level() == Validation.Level.WARNING
                && p.message().contains("irons_spellbooks:fyre")), "unknown school not found: " + reactions);
        check(reactions.stream().anyMatch(p -> p.message().contains("\"explode\"")),
                "unknown effect type not found");
        check(reactions.stream().anyMatch(p -> p.message().contains("no_such_effect")),
                "unknown status effect not found");
        check(reactions.stream().anyMatch(p -> p.message().contains("no_such_item")),
                "unknown icon not found");

        // A school of an absent mod is not an error: the mod may not be loaded.
        List<Validation.Problem> inactive = Validation.checkReactions(List.of(
                new Reactions.Reaction(rl, List.of("some_absent_mod:storm"), List.of("irons_spellbooks:ice"),
                        0, "minecraft:stone", "minecraft:enchant", "minecraft:block.stone.break",
                        List.of(new Reactions.Effect("damage", 1.2, 0, 0, 0, 0, "", "target")), 0)));
        // allMatch is true for an empty list, so !isEmpty is what requires at least one INFO note.
        check(inactive.stream().allMatch(p -> p.level() == Validation.Level.INFO) && !inactive.isEmpty(),
                "a school of a missing mod is only a note: " + inactive);

        List<Validation.Problem> relations = Validation.checkRelations(List.of(
                new SchoolRelations.Relation(List.of("irons_spellbooks:fire"),
                        List.of("irons_spellbooks:ice"), 0)));
        check(relations.stream().anyMatch(p -> p.level() == Validation.Level.ERROR
                && p.message().contains("multiplier")), "zero multiplier not found");

        List<Validation.Problem> sets = Validation.checkSets(List.of(
                new SetBonuses.GearSet("test:set", List.of("minecraft:diamond_helmet"),
                        List.of(new SetBonuses.Bonus(4, "irons_spellbooks:fyre", 0.1, 0, 0)))));
        check(sets.stream().anyMatch(p -> p.message().contains("4 pieces")), "too many pieces not found");
        check(sets.stream().anyMatch(p -> p.message().contains("fyre")), "unknown set school not found");

        // The first installed alternative counts.
        SetBonuses.Bonus alt = SetBonuses.resolve(new SetBonuses.Bonus(2,
                "some_absent_mod:storm|irons_spellbooks:ice", 0.1, 0, 0));
        check(alt.school().equals("irons_spellbooks:ice"),
                "the first installed alternative is taken, got " + alt.school());
        // An empty last alternative means the bonus applies as all spell power.
        SetBonuses.Bonus none = SetBonuses.resolve(new SetBonuses.Bonus(2,
                "some_absent_mod:storm|", 0.1, 0, 0));
        check(none.school().isEmpty(), "an empty last alternative means all spell power, got " + none.school());

        // And the built-in data itself must have no errors.
        List<Validation.Problem> all = Validation.check();
        List<Validation.Problem> errors = all.stream()
                .filter(p -> p.level() == Validation.Level.ERROR).toList();
        check(errors.isEmpty(), "the built-in data has errors: " + errors);
        h.succeed();
    }

    /**
     * The export writes all its files, and spells.csv has a row for every spell of the atlas.
     */
    @GameTest(template = "platform", timeoutTicks = 100)
    public static void exportWritesFiles(GameTestHelper h) {
        try {
            Path dir = Export.write(h.getLevel().getServer());
            // Both the key and the value of each entry are resolved against the export folder and
            // must exist.
            for (var e : Export.files().entrySet()) {
                check(Files.exists(dir.resolve(e.getKey())) && Files.exists(dir.resolve(e.getValue())),
                        "missing " + e);
            }
            // One is subtracted for the header row. readAllLines returns no empty entry for a
            // final line break, so a trailing newline adds no row.
            long rows = Files.readAllLines(dir.resolve("spells.csv")).size() - 1;
            check(rows == Export.spellCount(), "spells.csv has " + rows
                    + " rows, the atlas " + Export.spellCount());
        } catch (IOException e) {
            throw new GameTestAssertException("export failed: " + e);
        }
        h.succeed();
    }

    /**
     * The sets command lists every set, answers 0 for an unknown id and shows the details of a known one.
     */
    @GameTest(template = "platform", timeoutTicks = 40)
    public static void setsCommandListsSets(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        CommandDispatcher<CommandSourceStack> dispatcher
                = server.getCommands().getDispatcher();
        // The server's own command source has the highest permission level, so permission never
        // limits these commands.
        CommandSourceStack source = server.createCommandSourceStack();
        try {
            // execute returns the command's int result. Listing must return the number of loaded
            // plus disabled sets.
            int listed = dispatcher.execute("spellatlas sets", source);
            check(listed == SetBonuses.loadedAll().size() + SetBonuses.disabled().size(),
                    "sets listed " + listed);
            check(dispatcher.execute("spellatlas sets no_such:set", source) == 0,
                    "an unknown set is not refused");
            // Skipped when no set is loaded, since then there is no id to look up.
            if (!SetBonuses.loadedAll().isEmpty()) {
                String id = SetBonuses.loadedAll().get(0).id();
                check(dispatcher.execute("spellatlas sets " + id, source) == 1,
                        "the details of " + id + " are missing");
            }
        } catch (CommandSyntaxException e) {
            throw new GameTestAssertException("command failed: " + e.getMessage());
        }
        h.succeed();
    }

    /**
     * Adds spell_0 up to spell_(distinct − 1). Calls add up, so cast(p, 2) followed by cast(p, 11)
     * gives 11 distinct ids, spell_0 to spell_10, with the first two added twice.
     */
    private static void cast(ServerPlayer p, int distinct) {
        AtlasData data = p.getData(SpellAtlas.DISCOVERED);
        for (int i = 0; i < distinct; i++) {
            data.add("spell_atlas_test:spell_" + i);
        }
        p.setData(SpellAtlas.DISCOVERED, data);
    }

    /**
     * The number of cast spells caps the level of natural rifts; a rift opened by command ignores the cap.
     */
    @GameTest(template = "platform", timeoutTicks = 40)
    public static void anomalyReadinessGate(GameTestHelper h) {
        ServerPlayer p = player(h, 32.5, 32.5);
        SchoolType fire = SchoolRegistry.REGISTRY.get(
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "fire"));
        Anomalies anomalies = Anomalies.get(h.getLevel().getServer());
        // A player with no cast spells has readiness −1, which allows no natural rift.
        check(Anomalies.readiness(p) == -1, "no cast spell must allow no rift, got " + Anomalies.readiness(p));
        Anomalies.Rift forced = anomalies.openNear(p, fire, Anomalies.Level.CATASTROPHE, true);
        check(forced != null && forced.level == Anomalies.Level.CATASTROPHE, "a command must bypass the gate");

        cast(p, 2);
        check(Anomalies.readiness(p) == 0, "2 spells must cap at Easy, got " + Anomalies.readiness(p));
        // The openings are repeated 20 times so that any chosen level above the cap would show up.
        // Each rift opened here stays open.
        for (int i = 0; i < 20; i++) {
            Anomalies.Rift rift = anomalies.openNear(p, fire, null, true, Anomalies.readiness(p));
            check(rift != null && rift.level == Anomalies.Level.EASY,
                    "a natural rift of an Easy-capped player was " + (rift == null ? "null" : rift.level));
        }

        cast(p, 11);
        check(Anomalies.readiness(p) == 3, "11 spells must allow Catastrophe, got " + Anomalies.readiness(p));
        h.succeed();
    }

    /**
     * Tree points from beast knowledge and from weekly challenges are paid once.
     */
    @GameTest(template = "platform", timeoutTicks = 40)
    public static void treePointsArePaidOnce(GameTestHelper h) {
        ServerPlayer p = player(h, 4.5, 4.5);
        String mob = "irons_spellbooks:pyromancer";
        int start = p.getData(SpellAtlas.DISCOVERED).treeEarned();

        // Tier II pays once — the second kill pays nothing.
        BeastKnowledge.killed(p, mob, 0, 1);
        int afterFirst = p.getData(SpellAtlas.DISCOVERED).treeEarned();
        // Tier II pays both the defeated and the seen amounts at once.
        check(afterFirst - start == Balance.i("tree.beastDefeated") + Balance.i("tree.beastSeen"),
                "tier II paid " + (afterFirst - start));
        BeastKnowledge.killed(p, mob, 0, 1);
        check(p.getData(SpellAtlas.DISCOVERED).treeEarned() == afterFirst, "tier II pays once");

        // Tier III — at the first kill threshold.
        BeastKnowledge.killed(p, mob, 1, BeastKnowledge.thresholds(false)[0]);
        int afterVeteran = p.getData(SpellAtlas.DISCOVERED).treeEarned();
        check(afterVeteran - afterFirst == Balance.i("tree.beastVeteran"),
                "tier III paid " + (afterVeteran - afterFirst));
        BeastKnowledge.killed(p, mob, 1, BeastKnowledge.thresholds(false)[0]);
        check(p.getData(SpellAtlas.DISCOVERED).treeEarned() == afterVeteran, "tier III pays once");

        check(p.getData(SpellAtlas.DISCOVERED).treePoints() == afterVeteran,
                "nothing is spent yet, so the points to spend are the earned ones");

        // A finished weekly challenge pays, and only once.
        List<Challenges.Challenge> weekly = Challenges.current();
        check(!weekly.isEmpty(), "this week has challenges");
        Challenges.Challenge c = weekly.get(0);
        int before = p.getData(SpellAtlas.DISCOVERED).treeEarned();
        // Progress is given as the challenge's full target, so one call finishes it. The result is
        // checked with >= because completion may pay more than tree.weekly.
        Challenges.progress(p, c.kind(), c.school(), c.target());
        int gained = p.getData(SpellAtlas.DISCOVERED).treeEarned() - before;
        check(gained >= Balance.i("tree.weekly"), "a finished weekly challenge pays its points, got " + gained);
        before = p.getData(SpellAtlas.DISCOVERED).treeEarned();
        Challenges.progress(p, c.kind(), c.school(), c.target());
        check(p.getData(SpellAtlas.DISCOVERED).treeEarned() == before, "a finished challenge pays once");
        h.succeed();
    }

    /**
     * Perks of the constellation are bought with tree points in order, keystones take slots,
     * and a respec of an arm gives every tree point back for a price in Arcane Points.
     */
    @GameTest(template = "platform", timeoutTicks = 40)
    public static void constellationBuyAndRespec(GameTestHelper h) {
        ServerPlayer p = player(h, 4.5, 4.5);
        // The constellation is on by default.
        check(ShopTree.enabled(), "the constellation is the default");
        AtlasData data = p.getData(SpellAtlas.DISCOVERED);
        // 30 tree points and 100 Arcane Points. Buying perks must spend only the first.
        data.addTreePoints(30);
        data.addPoints(100);
        p.setData(SpellAtlas.DISCOVERED, data);

        // A stage before its predecessor is locked.
        ShopEffects.act(p, "buy", "power_2");
        check(!p.getData(SpellAtlas.DISCOVERED).shopOwned().contains("power_2"), "the second stage needs the first");
        // A perk of the second ring needs a bought neighbour.
        ShopEffects.act(p, "buy", "crit_1");
        check(!p.getData(SpellAtlas.DISCOVERED).shopOwned().contains("crit_1"), "a perk of the second ring needs a neighbour");

        double basePower = p.getAttributeValue(AttributeRegistry.SPELL_POWER);
        ShopEffects.act(p, "buy", "power_1");
        data = p.getData(SpellAtlas.DISCOVERED);
        // One tree point and no Arcane Points: 30 − 1 = 29, with 100 left untouched.
        check(data.shopOwned().contains("power_1") && data.treePoints() == 29 && data.points() == 100,
                "bought with a tree point only");
        // A small perk takes no slot.
        check(!data.shopEquipped().contains("power_1"), "a small perk takes no slot");
        // It works at once.
        check(ShopEffects.wears(p, "power_1"), "a small perk works at once");
        check(p.getAttributeValue(AttributeRegistry.SPELL_POWER) > basePower,
                "and gives its power");

        // Three more perks, for 1, 1 and 2 tree points.
        ShopEffects.act(p, "buy", "power_2");
        ShopEffects.act(p, "buy", "crit_1");
        ShopEffects.act(p, "buy", "power_3");
        // 30 − 1 − 1 − 1 − 2 = 25, counting power_1 bought earlier.
        check(p.getData(SpellAtlas.DISCOVERED).treePoints() == 25, "paid 1+1+1+2, left "
                + p.getData(SpellAtlas.DISCOVERED).treePoints());

        // A keystone goes into a slot and works at once.
        ShopEffects.act(p, "buy", "archpower");
        data = p.getData(SpellAtlas.DISCOVERED);
        check(data.shopOwned().contains("archpower") && data.shopEquipped().contains("archpower"),
                "a keystone goes into a slot");
        check(ShopEffects.wears(p, "archpower"), "and works");
        // What is not in a slot does not work — this is what the slot is for.
        ShopEffects.act(p, "unequip", "archpower");
        check(!ShopEffects.wears(p, "archpower"), "a keystone out of its slot does not work");
        ShopEffects.act(p, "equip", "power_1");
        check(!p.getData(SpellAtlas.DISCOVERED).shopEquipped().contains("power_1"), "a small perk cannot be put in a slot");

        // Respeccing takes back the whole arm, including its keystone, and costs Arcane Points.
        int arcane = p.getData(SpellAtlas.DISCOVERED).points();
        ShopEffects.act(p, "respec", "attack");
        data = p.getData(SpellAtlas.DISCOVERED);
        check(data.shopOwned().isEmpty() && data.treePaid().isEmpty() && data.shopEquipped().isEmpty(),
                "the arm is empty: " + data.shopOwned());
        // Back to 30, so the keystone's price is returned along with every small perk's.
        check(data.treePoints() == 30, "every tree point is back, have " + data.treePoints());
        check(arcane - data.points() == Balance.i("tree.respecArm"),
                "the arm's respec cost " + (arcane - data.points()));
        check(!ShopEffects.wears(p, "power_1"), "nothing works after it");

        // Migration: small perks leave their slots, keystones keep theirs.
        data.shopOwned().add("tough_1");
        data.shopEquipped().add("tough_1");
        data.shopOwned().add("undying");
        data.shopEquipped().add("undying");
        p.setData(SpellAtlas.DISCOVERED, data);
        ShopEffects.migrate(p);
        data = p.getData(SpellAtlas.DISCOVERED);
        // A small perk leaves the slot and keeps working.
        check(data.shopOwned().contains("tough_1") && !data.shopEquipped().contains("tough_1") && ShopEffects.wears(p, "tough_1"),
                "a small perk stays owned and works, out of its slot");
        check(data.shopEquipped().contains("undying"), "a keystone keeps its slot");
        h.succeed();
    }

    /**
     * A keystone buys its power with a drawback: health, mana or resistance goes down while it is worn,
     * and taking it out of its slot gives it all back.
     */
    @GameTest(template = "platform", timeoutTicks = 40)
    public static void keystoneDrawbacks(GameTestHelper h) {
        ServerPlayer p = player(h, 4.5, 4.5);
        double health = p.getMaxHealth();
        double mana = p.getAttributeValue(AttributeRegistry.MAX_MANA);
        double resist = p.getAttributeValue(AttributeRegistry.SPELL_RESIST);

        AtlasData data = p.getData(SpellAtlas.DISCOVERED);
        for (String id : new String[]{"avatar", "infinity", "archpower"}) {
            data.shopOwned().add(id);
            data.shopEquipped().add(id);
        }
        p.setData(SpellAtlas.DISCOVERED, data);
        // The data was edited directly and not through act, so the effects are applied by hand.
        ShopEffects.apply(p);

        // Each keystone lowers its own attribute.
        check(Math.abs(health - p.getMaxHealth() - Balance.d("shop.drawback_avatar")) < 1e-6,
                "Avatar costs max health, now " + p.getMaxHealth());
        check(p.getAttributeValue(AttributeRegistry.MAX_MANA) < mana, "Infinity costs max mana, now " + p.getAttributeValue(AttributeRegistry.MAX_MANA));
        // Archpower lowers resistance by a share of it. With 1.0 resistance and 0.1 the new value
        // is 0.9.
        check(Math.abs(resist - p.getAttributeValue(AttributeRegistry.SPELL_RESIST) - resist * Balance.d("shop.archpowerResist")) < 1e-6,
                "Archpower costs the written resistance, now " + p.getAttributeValue(AttributeRegistry.SPELL_RESIST));
        // Only keystones with a drawback describe one.
        check(ShopPerks.describeDrawback("avatar") != null && ShopPerks.describeDrawback("power_1") == null,
                "only keystones with a drawback say so");

        // Taking them out of their slots removes the drawbacks.
        ShopEffects.act(p, "unequip", "avatar");
        ShopEffects.act(p, "unequip", "infinity");
        ShopEffects.act(p, "unequip", "archpower");
        // Exact equality: removing the keystones must restore the values exactly, with no leftover
        // error.
        check(p.getMaxHealth() == health && p.getAttributeValue(AttributeRegistry.MAX_MANA) == mana,
                "taking them off gives it all back");
        h.succeed();
    }

    // --- Set builds ----------------------------------------------------------

    /** Makes a test player an operator. */
    private static ServerPlayer op(ServerPlayer p) {
        ((TestPlayer) p).permission = 4;
        return p;
    }

    /**
     * The single bonus needs 1 piece and has an empty school, so it counts as all spell power. Ids
     * get the spell_atlas namespace when loaded, so gt_build becomes spell_atlas:gt_build.
     */
    private static BuildFiles.BuildEdit buildEdit(String id, String title, int order, String... items) {
        return new BuildFiles.BuildEdit(id, title, "", "", order, List.of(),
                List.of(items), List.of(new SetBonuses.Bonus(1, "", 0.05, 0, 0)));
    }

    private static boolean hasSet(String id) {
        return SetBonuses.sets().stream().anyMatch(s -> s.id().equals(id));
    }

    private static String read(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new GameTestAssertException("cannot read " + file + ": " + e);
        }
    }

    /** Our override is a file whose whole content is {@code "enabled": false} — and nothing else. */
    private static boolean isOverride(Path file) {
        // Whitespace is removed first, so formatting does not matter. Any other key or value means
        // the file is not an override.
        return Files.exists(file) && read(file).replaceAll("\\s", "").equals("{\"enabled\":false}");
    }

    /**
     * Files are deleted before the reload, so sets() afterwards reflects only what is left on
     * disk. Ids that were never written are fine, because deleteIfExists skips them. The
     * permission is dropped so that later code under the same player is not an op.
     */
    private static void cleanBuilds(ServerPlayer p, ServerPlayer opPlayer, String... ids) {
        // Delete the test files, drop the op level and reload the sets.
        try {
            for (String id : ids) {
                Files.deleteIfExists(BuildAdmin.setsDir().resolve(id + ".json"));
            }
        } catch (IOException e) {
            throw new GameTestAssertException("cleanup failed: " + e);
        }
        ((TestPlayer) opPlayer).permission = 0;
        SetBonuses.reloadFromConfig();
    }

    /**
     * Saving makes a build live at once, an edit rewrites its own file, and duplicate, shipped,
     * invalid and missing ids are refused.
     */
    @GameTest(template = "platform", timeoutTicks = 200, batch = "build_editor")
    public static void buildEditorOpSavesAndEdits(GameTestHelper h) {
        ServerPlayer p = player(h, 8.5, 8.5);
        op(p);
        try {
            Path file = BuildAdmin.setsDir().resolve("gt_build.json");
            check(BuildAdmin.save(p, false, buildEdit("gt_build", "T", 10, "minecraft:diamond_helmet")).isEmpty(),
                    "the op's save failed");
            check(Files.isRegularFile(file), "no file written");
            // At once — not after a reload.
            SetBonuses.GearSet set = SetBonuses.sets().stream()
                    .filter(s -> s.id().equals("spell_atlas:gt_build")).findFirst().orElse(null);
            check(set != null && set.order() == 10 && set.title().equals("T"), "the new build is not in sets(): " + set);

            // An edit rewrites the same file.
            check(BuildAdmin.save(p, true, buildEdit("gt_build", "T2", 20, "minecraft:diamond_helmet")).isEmpty(),
                    "the edit failed");
            check(read(file).contains("T2"), "the file did not change");
            check(SetBonuses.sets().stream().anyMatch(s -> s.id().equals("spell_atlas:gt_build") && s.order() == 20),
                    "the edit is not loaded");

            // A new build with an id that already exists is refused, not treated as an edit.
            String before = read(file);
            List<String> dup = BuildAdmin.save(p, false, buildEdit("gt_build", "Other", 1, "minecraft:diamond_chestplate"));
            check(dup.equals(List.of("spell_atlas.build.error.exists")), "a duplicate new id must be refused, got " + dup);
            check(read(file).equals(before), "the first file was touched by the refused save");

            // A shipped set's id is taken too.
            List<String> shipped = BuildAdmin.save(p, false, buildEdit("pyromancer", "X", 1, "minecraft:diamond_chestplate"));
            check(shipped.equals(List.of("spell_atlas.build.error.exists")), "a shipped id must be refused, got " + shipped);

            // An unknown spell is refused, and nothing is written.
            List<String> unknown = BuildAdmin.save(p, false,
                    new BuildFiles.BuildEdit("gt_build_2", "", "", "", 100, List.of("irons_spellbooks:no_such_spell"),
                            List.of("minecraft:diamond_helmet"), List.of()));
            check(unknown.contains("spell_atlas.build.error.unknown_spell"), "an unknown spell must be refused, got " + unknown);
            check(!Files.exists(BuildAdmin.setsDir().resolve("gt_build_2.json")), "an invalid build was written");

            // Editing a build that does not exist is refused.
            List<String> missing = BuildAdmin.save(p, true, buildEdit("gt_build_3", "", 1, "minecraft:diamond_helmet"));
            check(missing.equals(List.of("spell_atlas.build.error.missing")),
                    "editing a build that is not there must be refused, got " + missing);
        } finally {
            // In finally, so a failed check still removes the test files and reloads the sets for
            // the next test.
            cleanBuilds(p, p, "gt_build", "gt_build_2", "gt_build_3");
        }
        h.succeed();
    }

    /** A player who is not an op can save, delete and hide nothing, and no file is touched. */
    @GameTest(template = "platform", timeoutTicks = 200, batch = "build_editor")
    public static void buildEditorRejectsNonOp(GameTestHelper h) {
        ServerPlayer p = player(h, 8.5, 8.5);
        // The permission check itself.
        check(!BuildAdmin.allowed(p), "a fresh test player must not be allowed");
        int sets = SetBonuses.sets().size();
        List<String> hiddenBefore = BuildAdmin.hiddenPages();
        List<String> denied = List.of("spell_atlas.build.error.denied");
        check(BuildAdmin.save(p, false, buildEdit("gt_denied", "T", 1, "minecraft:diamond_helmet")).equals(denied),
                "save was not denied");
        check(BuildAdmin.delete(p, "pyromancer").equals(denied), "delete was not denied");
        check(BuildAdmin.hide(p, "build_wayfarer", List.of("spell_atlas:pyromancer"), true).equals(denied),
                "hide was not denied");

        check(!Files.exists(BuildAdmin.setsDir().resolve("gt_denied.json")), "a file was written for a non-op");
        check(!isOverride(BuildAdmin.setsDir().resolve("pyromancer.json")), "the shipped set was switched off by a non-op");
        check(SetBonuses.sets().size() == sets && hasSet("spell_atlas:pyromancer"), "the sets changed");
        check(BuildAdmin.hiddenPages().equals(hiddenBefore), "the hidden pages changed");
        h.succeed();
    }

    /** Malformed ids, and ids that would reach outside the sets folder, are refused by every action. */
    @GameTest(template = "platform", timeoutTicks = 200, batch = "build_editor")
    public static void buildEditorRejectsHackedIds(GameTestHelper h) {
        ServerPlayer p = player(h, 8.5, 8.5);
        op(p);
        try {
            // This is the path "../x" would reach if it were used as written.
            Path outside = BuildAdmin.setsDir().getParent().resolve("x.json");
            // The ids cover path traversal, an uppercase letter with a space, the empty id, 41
            // characters and a slash. Each one must be refused by both save and delete.
            for (String id : new String[]{"../x", "A b", "", "a".repeat(41), "x/y"}) {
                List<String> errors = BuildAdmin.save(p, false, buildEdit(id, "T", 1, "minecraft:diamond_helmet"));
                check(errors.contains("spell_atlas.build.error.id"), "id \"" + id + "\" was not refused: " + errors);
                check(BuildAdmin.delete(p, id).contains("spell_atlas.build.error.id"), "delete of \"" + id + "\" was not refused");
            }
            check(!Files.exists(outside), "a file escaped the sets folder");

            // A bad page id is refused too, and nothing is stored under it.
            List<String> page = BuildAdmin.hide(p, "../../etc", List.of(), true);
            check(page.contains("spell_atlas.build.error.page"), "a bad page id was not refused: " + page);
            check(!BuildAdmin.hiddenPages().contains("../../etc"), "a bad page id was stored");
        } finally {
            cleanBuilds(p, p);
        }
        h.succeed();
    }

    /** Editing a build keeps the items of mods that are not installed. */
    @GameTest(template = "platform", timeoutTicks = 200, batch = "build_editor")
    public static void buildEditorKeepsItemsOfAbsentMods(GameTestHelper h) {
        ServerPlayer p = player(h, 8.5, 8.5);
        op(p);
        try {
            // A set file written by hand, naming an item of an absent mod.
            Path file = BuildAdmin.setsDir().resolve("gt_absent.json");
            Files.createDirectories(file.getParent());
            // Written by hand, without a title or order, to look like a set file from outside the
            // editor.
            Files.writeString(file, "{\"items\": [\"nomod:helmet\", \"minecraft:diamond_helmet\"], \"bonuses\": []}",
                    StandardCharsets.UTF_8);
            // Loaded from disk so the edit below finds an existing set.
            SetBonuses.reloadFromConfig();
            check(hasSet("spell_atlas:gt_absent"), "the pre-written set is not loaded");
            // The edit lists only the diamond helmet, yet the saved file must still carry
            // nomod:helmet.
            List<String> errors = BuildAdmin.save(p, true, buildEdit("gt_absent", "Kept", 5, "minecraft:diamond_helmet"));
            check(errors.isEmpty(), "the edit failed: " + errors);
            String saved = read(file);
            check(saved.contains("nomod:helmet") && saved.contains("minecraft:diamond_helmet") && saved.contains("Kept"),
                    "the item of the absent mod was dropped: " + saved);
        } catch (IOException e) {
            throw new GameTestAssertException("io: " + e);
        } finally {
            cleanBuilds(p, p, "gt_absent");
        }
        h.succeed();
    }

    /** What we created leaves without a trace; what was shipped gets a single {@code enabled:false}
     *  override. */
    @GameTest(template = "platform", timeoutTicks = 200, batch = "build_editor")
    public static void buildEditorDeleteRemovesOwnFile(GameTestHelper h) {
        ServerPlayer p = player(h, 8.5, 8.5);
        op(p);
        try {
            Path file = BuildAdmin.setsDir().resolve("gt_gone.json");
            check(BuildAdmin.save(p, false, buildEdit("gt_gone", "T", 1, "minecraft:diamond_helmet")).isEmpty(),
                    "save failed");
            check(hasSet("spell_atlas:gt_gone"), "not loaded");
            check(BuildAdmin.delete(p, "gt_gone").isEmpty(), "delete failed");
            check(!Files.exists(file), "the file is still there");
            check(!hasSet("spell_atlas:gt_gone"), "the set is still loaded");
            // A second delete of what is not there — no fake success.
            check(BuildAdmin.delete(p, "gt_gone").contains("spell_atlas.build.error.missing"),
                    "deleting a build that is not there must say so");

            // A shipped set has no file of its own to delete, so deleting it must write the
            // override instead.
            check(BuildAdmin.delete(p, "pyromancer").isEmpty(), "deleting a shipped set failed");
            check(!hasSet("spell_atlas:pyromancer"), "the shipped set is still active after Delete");
            check(isOverride(BuildAdmin.setsDir().resolve("pyromancer.json")), "the override file is not {\"enabled\": false}");
        } finally {
            try {
                // The override is removed before cleanBuilds, so the reload there brings the
                // shipped set back.
                Files.deleteIfExists(BuildAdmin.setsDir().resolve("pyromancer.json"));
            } catch (IOException e) {
                throw new GameTestAssertException("cleanup failed: " + e);
            }
            cleanBuilds(p, p, "gt_gone");
        }
        // After the cleanup and its reload the shipped set is back.
        check(hasSet("spell_atlas:pyromancer"), "the shipped set did not come back after the cleanup");
        h.succeed();
    }

    /**
     * Remove hides a page and switches off the shipped sets on it through overrides, leaving the
     * op's own sets alone. Restore undoes exactly that.
     */
    @GameTest(template = "platform", timeoutTicks = 200, batch = "build_editor")
    public static void removeHidesCuratedPageAndSetThenRestore(GameTestHelper h) {
        ServerPlayer p = player(h, 8.5, 8.5);
        op(p);
        try {
            check(hasSet("spell_atlas:pyromancer"), "the shipped set must be active before the test");
            // An empty list hides only the page and switches off no set.
            check(BuildAdmin.hide(p, "build_wayfarer", List.of(), true).isEmpty(), "hide failed");
            check(BuildAdmin.hiddenPages().contains("build_wayfarer"), "the page id is not in the hidden list");
            check(read(BuildAdmin.hiddenFile()).contains("build_wayfarer"), "hidden_builds.json does not list the page");

            // A set the op made himself.
            check(BuildAdmin.save(p, false, buildEdit("gt_own", "Own", 1,
                    "minecraft:diamond_chestplate")).isEmpty(), "save failed");
            String own = read(BuildAdmin.setsDir().resolve("gt_own.json"));

            // The op's own set is named next to the shipped one, so Remove must recognise it and
            // leave its file alone.
            check(BuildAdmin.hide(p, "build_aero", List.of("spell_atlas:pyromancer", "spell_atlas:gt_own"), true).isEmpty(),
                    "hide failed");
            check(BuildAdmin.hiddenPages().contains("build_aero"), "the page is not hidden");
            // The shipped set gives no bonuses any more.
            check(!hasSet("spell_atlas:pyromancer"), "the shipped set still gives its bonuses");
            // A single override — not a copy of the shipped file.
            check(isOverride(BuildAdmin.setsDir().resolve("pyromancer.json")), "no override file");
            // And Remove has not touched the op's own file — removing is not Delete.
            check(hasSet("spell_atlas:gt_own") && read(BuildAdmin.setsDir().resolve("gt_own.json")).equals(own),
                    "the op's own set was touched by Remove");

            // Everything stays hidden after a reload...
            SetBonuses.reloadFromConfig();
            check(!hasSet("spell_atlas:pyromancer")
                    && BuildAdmin.hiddenPages().containsAll(List.of("build_wayfarer", "build_aero")),
                    "not hidden after a reload");
            // ...and players who join later are told about it.
            check(new AtlasPayloads.Sets(SetBonuses.sets(), SetBonuses.disabled(), BuildAdmin.hiddenPages())
                    .hidden().contains("build_aero"), "a client joining later is not told about the hidden page");

            // Restore brings back only its own page and that page's shipped sets.
            check(BuildAdmin.hide(p, "build_aero", List.of(), false).isEmpty(), "restore failed");
            check(!BuildAdmin.hiddenPages().contains("build_aero") && BuildAdmin.hiddenPages().contains("build_wayfarer"),
                    "restore changed the wrong pages");
            check(hasSet("spell_atlas:pyromancer"), "the shipped set did not come back");
            check(!isOverride(BuildAdmin.setsDir().resolve("pyromancer.json")), "the override file is still there");
            // And the op's own set is untouched by Restore too.
            check(hasSet("spell_atlas:gt_own") && read(BuildAdmin.setsDir().resolve("gt_own.json")).equals(own),
                    "Restore touched the op's own set");

            check(BuildAdmin.hide(p, "build_wayfarer", List.of(), false).isEmpty(), "restore failed");
            check(!BuildAdmin.hiddenPages().contains("build_wayfarer"), "still hidden");
        } finally {
            // Both pages are restored here too, so a failure part-way leaves none hidden for later
            // tests.
            BuildAdmin.hide(p, "build_aero", List.of(), false);
            BuildAdmin.hide(p, "build_wayfarer", List.of(), false);
            cleanBuilds(p, p, "gt_own");
        }
        h.succeed();
    }

    /** A corrupt hidden-pages file reads as empty, does not break the sync, and is rewritten by the next hide. */
    @GameTest(template = "platform", timeoutTicks = 200, batch = "build_editor")
    public static void buildEditorSurvivesCorruptHiddenFile(GameTestHelper h) {
        ServerPlayer p = player(h, 8.5, 8.5);
        op(p);
        Path file = BuildAdmin.hiddenFile();
        try {
            Files.createDirectories(file.getParent());
            // Not valid JSON.
            Files.writeString(file, "{{", StandardCharsets.UTF_8);
            check(BuildAdmin.hiddenPages().isEmpty(), "a corrupt file must read as empty");
            // Sync has to work even though the file is broken.
            check(new AtlasPayloads.Sets(SetBonuses.sets(), SetBonuses.disabled(), BuildAdmin.hiddenPages())
                    .hidden().isEmpty(), "sync failed");
            check(BuildAdmin.hide(p, "build_wayfarer", List.of(), true).isEmpty(), "hide failed on a corrupt file");
            // Exactly one page, so nothing from the corrupt file survives the rewrite.
            check(BuildAdmin.hiddenPages().equals(List.of("build_wayfarer")), "the file was not rewritten");
        } catch (IOException e) {
            throw new GameTestAssertException("io: " + e);
        } finally {
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                throw new GameTestAssertException("cleanup failed: " + e);
            }
            cleanBuilds(p, p);
        }
        h.succeed();
    }

    /**
     * Schools listed in the excluded schools config, exactly or as {@code mod:*}, are hidden and their
     * spells no longer count; clearing the list brings them back.
     */
    @GameTest(template = "platform", timeoutTicks = 40)
    public static void excludedSchoolsHideSpells(GameTestHelper h) {
        // Every change to the config is followed by invalidate, so the atlas recomputes its lists
        // from the new setting.
        AtlasSpells.invalidate();
        check(!AtlasSpells.all().isEmpty(), "the atlas lists spells");
        AbstractSpell sample = AtlasSpells.all().get(0);
        SchoolType school = sample.getSchoolType();
        SchoolType other = null;
        // Takes the first school with a different id. It may belong to the same mod, which the
        // mod:* check allows for.
        for (SchoolType candidate : SchoolRegistry.REGISTRY) {
            if (!candidate.getId().equals(school.getId())) {
                other = candidate;
                break;
            }
        }
        check(other != null, "a second school exists");

        check(AtlasSpells.counts(sample) && AtlasSpells.schoolShown(school), "the sample counts by default");

        try {
            AtlasConfig.EXCLUDED_SCHOOLS.set(List.of(school.getId().toString()));
            AtlasSpells.invalidate();
            check(AtlasSpells.schoolExcluded(school) && !AtlasSpells.schoolShown(school),
                    "the listed school is excluded");
            check(!AtlasSpells.counts(sample) && AtlasSpells.forSchool(school).isEmpty(),
                    "its spells no longer count");
            // Per school and exact: one school shuts nobody else out.
            check(!AtlasSpells.schoolExcluded(other) && AtlasSpells.schoolShown(other),
                    "another school is untouched");

            // "mod:*" shuts out the schools of that mod only.
            AtlasConfig.EXCLUDED_SCHOOLS.set(List.of(school.getId().getNamespace() + ":*"));
            AtlasSpells.invalidate();
            // == binds tighter than &&. The school must be excluded, and other must be excluded
            // exactly when it shares the namespace, so a school of another mod must stay in.
            check(AtlasSpells.schoolExcluded(school) && AtlasSpells.schoolExcluded(other)
                            == other.getId().getNamespace().equals(school.getId().getNamespace()),
                    "mod:* excludes the schools of that mod only");
        } finally {
            // In finally, so later tests always see every school again.
            AtlasConfig.EXCLUDED_SCHOOLS.set(List.of());
            AtlasSpells.invalidate();
        }
        check(AtlasSpells.counts(sample) && !AtlasSpells.forSchool(school).isEmpty(),
                "everything is back after the reset");
        h.succeed();
    }
}
