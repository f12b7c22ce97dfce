/*
 * Checks the public SpellAtlasApi and its game-bus events the way another mod would use them. An
 * OtherMod listener registered on NeoForge.EVENT_BUS records one line per event it hears, and its
 * payout field lets it cancel or rewrite points and tree-point payouts. listen() builds and
 * registers that listener, and each test that uses it unregisters it in finally. The first test
 * walks through discovery, mastery, points, perks, titles, affinity, a reaction, a hunt kill, a
 * duel and a pinned school, then looks for the expected heard lines. The other two tests check
 * changed or cancelled payouts, and calls that must be refused and leave state as it was.
 */
package dev.zendera.spellatlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zendera.spellatlas.api.AffinityChangedEvent;
import dev.zendera.spellatlas.api.DuelEvent;
import dev.zendera.spellatlas.api.MasteryRankEvent;
import dev.zendera.spellatlas.api.PointsEarnedEvent;
import dev.zendera.spellatlas.api.SpellAtlasApi;
import dev.zendera.spellatlas.api.SpellDiscoveredEvent;
import dev.zendera.spellatlas.api.TitleChangedEvent;
import dev.zendera.spellatlas.api.TreePointsEarnedEvent;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.registries.EntityRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** SpellAtlasApi and its events, as another mod uses them. */
class ApiEventsTest {
    /**
     * The spell used for discovery and mastery, and the id the heard lines are matched against.
     */
    private static final String FIREBOLT = "irons_spellbooks:firebolt";
    private static final String FIRE = "irons_spellbooks:fire";

    /** Another mod's listener on the game bus: it notes what it hears and can cancel or change payouts. */
    public static final class OtherMod {
        /**
         * Lines are checked with contains and count, never by position, so the order events arrive
         * in does not matter.
         */
        final List<String> heard = new ArrayList<>();
        /** null pays as offered; -1 cancels; otherwise the points set. */
        Integer payout;

        @SubscribeEvent
        public void discovered(SpellDiscoveredEvent e) {
            // With one spell discovered this reads "discovered irons_spellbooks:firebolt 1", which
            // is the line the first test expects.
            heard.add("discovered " + e.getSpell().getSpellId() + " " + e.getDiscoveredCount());
        }

        @SubscribeEvent
        public void ranked(MasteryRankEvent e) {
            heard.add("rank " + e.getSpellId() + " " + e.getOldRank() + ">" + e.getNewRank());
        }

        @SubscribeEvent
        public void title(TitleChangedEvent e) {
            heard.add("title '" + e.getOldTitle() + "'>" + e.getNewTitle());
        }

        @SubscribeEvent
        public void affinity(AffinityChangedEvent e) {
            heard.add("affinity " + e.getAfter());
        }

        @SubscribeEvent
        public void duel(DuelEvent e) {
            heard.add("duel " + e.getKind() + " " + e.getOptions() + " " + e.getWinner());
        }

        @SubscribeEvent
        public void points(PointsEarnedEvent e) {
            heard.add("points " + e.getPoints() + " " + e.getReason());
            // Cancel is checked before set, so a negative payout never reaches setPoints; payout 0
            // instead lets the event go through with zero points.
            if (payout != null && payout < 0) e.setCanceled(true);
            else if (payout != null) e.setPoints(payout);
        }

        @SubscribeEvent
        public void treePoints(TreePointsEarnedEvent e) {
            heard.add("tree " + e.getPoints() + " " + e.getReason());
            // Tree points follow the same payout field, so one setting changes both kinds of
            // payout at once.
            if (payout != null && payout < 0) e.setCanceled(true);
            else if (payout != null) e.setPoints(payout);
        }
    }

    /**
     * The caller must unregister the returned listener in finally; left on the bus, it would keep
     * recording and, with payout set, keep changing payouts in later tests.
     */
    private static OtherMod listen() {
        TestHost.client();
        OtherMod mod = new OtherMod();
        NeoForge.EVENT_BUS.register(mod);
        return mod;
    }

    @Test
    void anotherModFollowsAndChangesTheAtlasThroughTheApi() {
        OtherMod mod = listen();
        try {
            ServerPlayer p = TestHost.join("ApiReader");
            // The rival is later placed three blocks east of this spot for the duel.
            p.moveTo(9000.5, 64, 9000.5);

            // Discovery, mastery, points and tree points.
            assertTrue(SpellAtlasApi.discover(p, FIREBOLT, true));
            assertTrue(SpellAtlasApi.isDiscovered(p, FIREBOLT) && SpellAtlasApi.discovered(p).contains(FIREBOLT));
            assertEquals(1, SpellAtlasApi.discoveredCount(p));
            // Adding exactly the first threshold's casts takes firebolt from rank 0 to 1, heard as
            // "rank ... 0>1".
            int first = SpellAtlasApi.masteryThresholds().getFirst();
            SpellAtlasApi.addMastery(p, FIREBOLT, first);
            assertEquals(first, SpellAtlasApi.masteryCasts(p, FIREBOLT));
            assertEquals(1, SpellAtlasApi.masteryRank(p, FIREBOLT));
            // Balances are read first and checked relative to these values, because the player's
            // starting balance is not fixed here.
            int points = SpellAtlasApi.points(p), earned = SpellAtlasApi.pointsEarned(p);
            // A grant without a reason is heard with the reason "api", as the expected lines below
            // show.
            SpellAtlasApi.givePoints(p, 7);
            assertEquals(points + 7, SpellAtlasApi.points(p));
            assertEquals(earned + 7, SpellAtlasApi.pointsEarned(p));
            assertTrue(SpellAtlasApi.spendPoints(p, 7));
            assertEquals(points, SpellAtlasApi.points(p));
            int tree = SpellAtlasApi.treePoints(p), treeEarned = SpellAtlasApi.treePointsEarned(p);
            SpellAtlasApi.giveTreePoints(p, 4, "command");
            assertEquals(tree + 4, SpellAtlasApi.treePoints(p));
            assertEquals(treeEarned + 4, SpellAtlasApi.treePointsEarned(p));
            assertTrue(SpellAtlasApi.spendTreePoints(p, 4));
            assertEquals(tree, SpellAtlasApi.treePoints(p));

            // A perk handed over, a school's title earned and shown, affinity added.
            // A small perk of the constellation (the default shop) is worn once owned.
            assertTrue(SpellAtlasApi.grantPerk(p, "power_1", 3));
            assertTrue(SpellAtlasApi.ownsPerk(p, "power_1") && SpellAtlasApi.wearsPerk(p, "power_1"));
            // Discovering every fire-school spell is what puts the title
            // "school:irons_spellbooks:fire" among the player's titles.
            for (AbstractSpell s : AtlasSpells.forSchool(SchoolRegistry.REGISTRY.get(ResourceLocation.parse(FIRE))))
                SpellAtlasApi.discover(p, s.getSpellId(), false);
            String title = "school:" + FIRE;
            assertTrue(SpellAtlasApi.titles(p).contains(title));
            // Taking the title fires a title event from the empty title, heard as "title
            // ''>school:irons_spellbooks:fire".
            assertTrue(SpellAtlasApi.setTitle(p, title));
            assertEquals(title, SpellAtlasApi.shownTitle(p));
            assertEquals(title, SpellAtlasApi.wornTitle(p));
            SpellAtlasApi.addAffinity(p, FIRE, 30);
            assertEquals(30.0, SpellAtlasApi.affinity(p, FIRE));
            // Three pin slots, all empty for this player, so the affinity added above pins
            // nothing.
            assertEquals(List.of("", "", ""), SpellAtlasApi.chosenSchools(p));

            // Fire then ice on one magic mob sets off a reaction; the player's kill of it is a hunt kill.
            Mob pyromancer = TestHost.spawn(EntityRegistry.PYROMANCER.get(), p);
            // Server kills are counted across all players, so the count is read before the kill
            // and expected to grow by exactly one.
            int serverKills = SpellAtlasApi.serverKills(p.server, "irons_spellbooks:pyromancer");
            // Firebolt then icicle on the same mob makes the spell_atlas:fire_ice reaction, which
            // also pays AtlasConfig.POINTS_REACTION points with the reason "reaction".
            SpellRegistry.getSpell(FIREBOLT).cast(p, 1, CastSource.COMMAND, pyromancer);
            SpellRegistry.getSpell("irons_spellbooks:icicle").cast(p, 1, CastSource.COMMAND, pyromancer);
            assertEquals(Set.of("spell_atlas:fire_ice"), SpellAtlasApi.reactions(p));
            pyromancer.hurt(p.damageSources().playerAttack(p), 1000);
            assertEquals(1, SpellAtlasApi.huntKills(p, "irons_spellbooks:pyromancer"));
            assertEquals(Map.of("irons_spellbooks:pyromancer", 1), SpellAtlasApi.huntKills(p));
            assertEquals(serverKills + 1, SpellAtlasApi.serverKills(p.server, "irons_spellbooks:pyromancer"));

            // A duel with another mod's option, then forfeited.
            ServerPlayer rival = TestHost.join("ApiRival");
            rival.moveTo(9003.5, 64, 9000.5);
            // The option is registered before the invite; the unknown option in the invite is
            // dropped, so duelOption is false for it and the duel events list only
            // othermod:no_potions.
            SpellAtlasApi.registerDuelOption("othermod:no_potions", "othermod.duel.no_potions");
            try {
                Duels.invite(p, rival, Set.of("othermod:no_potions", "othermod:unknown"));
                Duels.accept(rival);
                assertEquals(rival.getUUID(), SpellAtlasApi.duelOpponent(p));
                assertTrue(SpellAtlasApi.duelOption(p, "othermod:no_potions"));
                assertFalse(SpellAtlasApi.duelOption(p, "othermod:unknown"));
                Duels.forfeit(p);
                assertNull(SpellAtlasApi.duelOpponent(p));
            } finally {
                // The option lives on in Duels.OPTIONS after this test, so it is taken out here.
                Duels.OPTIONS.remove("othermod:no_potions");
            }

            // The logged-in player pins a school through the client's payload.
            String was = SpellAtlasApi.chosenSchools(TestHost.serverPlayer()).get(1);
            PacketDistributor.sendToServer(new AtlasPayloads.ChooseAffinity(1, FIRE));
            // Read right after the send, and expected to hold the new pin; the "affinity" line
            // below must carry this same list.
            List<String> chosen = SpellAtlasApi.chosenSchools(TestHost.serverPlayer());
            // Choosing the slot's own school again clears it.
            PacketDistributor.sendToServer(new AtlasPayloads.ChooseAffinity(1, was.isEmpty() ? FIRE : was));

            List<String> heard = mod.heard;
            for (String line : List.of("discovered " + FIREBOLT + " 1", "rank " + FIREBOLT + " 0>1",
                    "points 7 api", "tree 4 command", "title ''>" + title,
                    "points " + AtlasConfig.POINTS_REACTION.get() + " reaction",
                    "duel START [othermod:no_potions] null", "duel END [othermod:no_potions] " + rival.getUUID(),
                    "affinity " + chosen))
                assertTrue(heard.contains(line), line + " in " + heard);
        } finally {
            // Unregistered even when an assertion fails.
            NeoForge.EVENT_BUS.unregister(mod);
        }
    }

    @Test
    void aCancelledPayoutPaysNothingAndAChangedOnePaysTheNewAmount() {
        OtherMod mod = listen();
        try {
            ServerPlayer p = TestHost.join("ApiPayee");
            // Snapshot before any payout, so every check below is against these starting balances.
            int points = SpellAtlasApi.points(p), tree = SpellAtlasApi.treePoints(p);
            // Cancelled, then set to 0: the API's grants and the operators' commands pay nothing.
            for (int payout : new int[] {-1, 0}) {
                mod.payout = payout;
                SpellAtlasApi.givePoints(p, 10, "contract");
                SpellAtlasApi.giveTreePoints(p, 10, "command");
                // The operator commands fire the same events as the API calls.
                TestHost.chat("/spellatlas reward ApiPayee points 10");
                TestHost.chat("/spellatlas treepoints ApiPayee add 10");
                assertEquals(points, SpellAtlasApi.points(p));
                assertEquals(tree, SpellAtlasApi.treePoints(p));
            }
            // Two sources (the API grant and the reward command) times two loop passes gives 4
            // "points 10 contract" lines, so the reward command is heard with the reason
            // "contract" too.
            assertEquals(4, mod.heard.stream().filter(l -> l.equals("points 10 contract")).count(), mod.heard.toString());
            assertEquals(4, mod.heard.stream().filter(l -> l.equals("tree 10 command")).count(), mod.heard.toString());
            // Changed: the listener's amount is paid.
            mod.payout = 3;
            SpellAtlasApi.givePoints(p, 10);
            SpellAtlasApi.giveTreePoints(p, 10, "command");
            assertEquals(points + 3, SpellAtlasApi.points(p));
            assertEquals(tree + 3, SpellAtlasApi.treePoints(p));
        } finally {
            NeoForge.EVENT_BUS.unregister(mod);
        }
    }

    @Test
    void refusedCallsChangeNothing() {
        ServerPlayer p = TestHost.join("ApiRefused");
        // A positive balance first, so the overdraft checks below test a real limit and not an
        // empty account.
        SpellAtlasApi.givePoints(p, 5);
        SpellAtlasApi.giveTreePoints(p, 5, "command");
        int points = SpellAtlasApi.points(p), tree = SpellAtlasApi.treePoints(p);
        // No overdraft, and a negative spend is no grant.
        assertFalse(SpellAtlasApi.spendPoints(p, points + 1) || SpellAtlasApi.spendPoints(p, -5));
        assertFalse(SpellAtlasApi.spendTreePoints(p, tree + 1) || SpellAtlasApi.spendTreePoints(p, -5));
        assertEquals(points, SpellAtlasApi.points(p));
        assertEquals(tree, SpellAtlasApi.treePoints(p));
        // Unknown or owned perks, unearned titles, no casts and a known spell.
        String perk = ShopPerks.ALL.getFirst().id();
        assertFalse(SpellAtlasApi.grantPerk(p, "othermod:no_such_perk", 1));
        assertTrue(SpellAtlasApi.grantPerk(p, perk, 1));
        assertFalse(SpellAtlasApi.grantPerk(p, perk, 1));
        assertFalse(SpellAtlasApi.setTitle(p, "grandmaster"));
        assertEquals("", SpellAtlasApi.shownTitle(p));
        // Zero and negative cast counts both leave mastery at 0.
        SpellAtlasApi.addMastery(p, FIREBOLT, 0);
        SpellAtlasApi.addMastery(p, FIREBOLT, -3);
        assertEquals(0, SpellAtlasApi.masteryCasts(p, FIREBOLT));
        assertTrue(SpellAtlasApi.discover(p, FIREBOLT, false));
        // A second discovery of a known spell returns false, and an unknown id is refused, so the
        // count stays at 1.
        assertFalse(SpellAtlasApi.discover(p, FIREBOLT, false));
        assertFalse(SpellAtlasApi.discover(p, "othermod:no_such_spell", false));
        assertEquals(1, SpellAtlasApi.discoveredCount(p));
    }
}
