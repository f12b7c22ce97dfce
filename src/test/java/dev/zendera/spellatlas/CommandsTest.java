/*
 * Drives the mod's commands through the server dispatcher and checks both the English replies and
 * the state each command left behind. Operator commands go through TestHost.chat, and player
 * commands go through as with a joined player. The effects are then read back from the player
 * data, from ClientAtlas on the client, and from the server-side holders Mastery, Anomalies,
 * Nemeses and Duels. Tests that change shared settings (the guide hook, the mastery thresholds,
 * the anomaly schedule) put them back in finally blocks, so later tests start from the same
 * values.
 */
package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.TestHost.as;
import static dev.zendera.spellatlas.TestHost.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.redspace.ironsspellbooks.config.ServerConfigs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/**
 * The mod's commands through the server's dispatcher as the host runs them: typed by the
 * logged-in operator (TestHost.chat) or by a joined non-operator, reading the English reply and the
 * state the command changed.
 */
class CommandsTest {
    /**
     * A spell id every test can rely on existing; misspelled ids such as irons_spellbooks:nope
     * serve as the unknown case.
     */
    private static final String FIREBOLT = "irons_spellbooks:firebolt";

    @Test
    void guideCommandSendsThePageToTheClient() {
        // The guide page arrives on the client through ClientAtlas.onOpenGuide, so the client is
        // brought up before the hook is replaced.
        TestHost.client();
        List<String> pages = new ArrayList<>();
        // The old handler is kept and restored in finally, so other tests are not left with this
        // collecting list as the guide hook.
        Consumer<String> before = ClientAtlas.onOpenGuide;
        ClientAtlas.onOpenGuide = pages::add;
        try {
            as(TestHost.serverPlayer(), "/spellatlasguide rumours");
            as(TestHost.serverPlayer(), "/spellatlasguide");
        } finally {
            ClientAtlas.onOpenGuide = before;
        }
        // With no argument the command sends the page "next", as the second recorded entry shows.
        assertEquals(List.of("rumours", "next"), pages);
        // No permission is needed.
        assertEquals(List.of(), as(TestHost.join("GuideReader"), "/spellatlasguide daily"));
    }

    @Test
    void atlasCommandsGrantShowMasterAndReset() {
        ServerPlayer p = TestHost.join("AtlasTarget");
        // The reply counts only the spells actually granted: an unknown id still gets a reply,
        // with 0.
        assertTrue(TestHost.chat("/spellatlas grant AtlasTarget " + FIREBOLT).contains("Granted 1 spells to AtlasTarget."));
        assertTrue(TestHost.chat("/spellatlas grant AtlasTarget irons_spellbooks:nope").contains("Granted 0 spells to AtlasTarget."));
        // Only the known id was stored, so the failed grant left no entry behind.
        assertEquals(List.of(FIREBOLT), List.copyOf(data(p).spells()));
        int total = AtlasSpells.all().size();
        assertEquals(List.of("AtlasTarget has found 1 of " + total + " spells."), TestHost.chat("/spellatlas show AtlasTarget"));

        // The expected rank is computed from the same server thresholds, so this line keeps
        // passing when the thresholds are changed.
        int rank = Mastery.rank(150, Mastery.serverThresholds());
        // The id is quoted because Brigadier's unquoted strings do not accept a colon.
        assertTrue(TestHost.chat("/spellatlas mastery AtlasTarget \"" + FIREBOLT + "\" 150")
                .contains(FIREBOLT + ": AtlasTarget now has 150 casts (rank " + rank + ")."));
        assertEquals(150, data(p).casts().get(FIREBOLT));
        // An unknown spell gives a single error line, and the next assertion checks that it wrote
        // no cast count.
        assertEquals(List.of("Unknown spell: irons_spellbooks:nope"),
                TestHost.chat("/spellatlas mastery AtlasTarget \"irons_spellbooks:nope\" 5"));
        assertFalse(data(p).casts().containsKey("irons_spellbooks:nope"));

        // A non-operator has no /spellatlas: nothing changes.
        assertEquals("Unknown command", as(p, "/spellatlas reset AtlasTarget").getFirst());
        // The refused reset changed nothing: the granted spell is still there.
        assertEquals(1, data(p).spells().size());
        assertTrue(TestHost.chat("/spellatlas reset AtlasTarget").contains("The atlas of AtlasTarget was reset."));
        assertTrue(data(p).spells().isEmpty() && data(p).casts().isEmpty());

        // The operator's own client gets the new count.
        int own = ClientAtlas.casts(FIREBOLT);
        // The count is offset by 7 so it surely differs from what the client held; seeing the new
        // value proves it was sent. The next command puts the old count back.
        TestHost.chat("/spellatlas mastery " + TestHost.player() + " \"" + FIREBOLT + "\" " + (own + 7));
        assertEquals(own + 7, ClientAtlas.casts(FIREBOLT));
        TestHost.chat("/spellatlas mastery " + TestHost.player() + " \"" + FIREBOLT + "\" " + own);
    }

    @Test
    void thresholdsAreShownSetSavedAndChecked() throws IOException {
        // A copy is taken because the list is replaced by the commands below. The space-joined
        // text is what finally sends to restore it.
        List<Integer> old = List.copyOf(Mastery.serverThresholds());
        String oldText = String.join(" ", old.stream().map(String::valueOf).toList());
        Path general = FMLPaths.CONFIGDIR.get().resolve("_AtlasSpells/general.toml");
        try {
            assertEquals(List.of("Mastery thresholds: " + String.join(" / ", old.stream().map(String::valueOf).toList())),
                    TestHost.chat("/spellatlas mastery thresholds"));
            // Commas and spaces both separate values: "10, 50 200" becomes the thresholds 10, 50
            // and 200, which are shown, stored on the server, sent to the client and written to
            // general.toml.
            assertTrue(TestHost.chat("/spellatlas mastery thresholds 10, 50 200").contains("Mastery thresholds: 10 / 50 / 200"));
            assertEquals(List.of(10, 50, 200), Mastery.serverThresholds());
            assertEquals(List.of(10, 50, 200), ClientAtlas.thresholds());
            assertTrue(Files.readString(general).contains("masteryThresholds = [10, 50, 200]"));
            // Each input is rejected: "10 50 50" does not rise, "10 ten" has a non-number, "0 5"
            // has a zero, and the eleven rising values still fail, so the list has a length limit.
            for (String bad : List.of("10 50 50", "10 ten", "0 5", "1 2 3 4 5 6 7 8 9 10 11")) {
                assertEquals(List.of("Thresholds must be positive whole numbers in rising order."),
                        TestHost.chat("/spellatlas mastery thresholds " + bad), bad);
            }
            // Rejected inputs leave the last accepted thresholds in place.
            assertEquals(List.of(10, 50, 200), Mastery.serverThresholds());
        } finally {
            TestHost.chat("/spellatlas mastery thresholds " + oldText);
        }
        assertEquals(old, Mastery.serverThresholds());
    }

    @Test
    void levelsWriteTheWorldPackAndIronsRarities() throws IOException {
        // The levels command writes its own datapack in the world's datapacks folder; removing it
        // deletes the whole folder.
        Path pack = TestHost.server().getWorldPath(net.minecraft.world.level.storage.LevelResource.DATAPACK_DIR)
                .resolve("spell_atlas_levels");
        int spells = AtlasSpells.all().size();
        // The spell count in the reply is the size of AtlasSpells.all(), with 2 as the levels per
        // rarity.
        assertTrue(TestHost.chat("/spellatlas levels apply 2")
                .contains("Spell levels written for " + spells + " spells (2 levels per rarity). Reloading..."));
        assertTrue(Files.readString(pack.resolve("pack.mcmeta")).contains("2 spell levels per rarity"));
        // Firebolt is common: five rarities up to legendary, two levels each.
        String firebolt = Files.readString(pack.resolve("data/irons_spellbooks/irons_spellbooks_spell_config/firebolt.json"));
        assertTrue(firebolt.contains("\"irons_spellbooks:max_level\": 10"), firebolt);
        // Applying levels also sets all five rarity weights to 0.2. After removal they read 0.3,
        // 0.25, 0.2, 0.15 and 0.1.
        assertEquals(List.of(0.2, 0.2, 0.2, 0.2, 0.2), ServerConfigs.RARITY_CONFIG.get());
        // Zero is refused by Brigadier's integer bound, which answers with its own message and a
        // pointer into the typed text before the command runs.
        assertEquals(List.of("Integer must not be less than 1, found 0", "...els apply <--[HERE]"),
                TestHost.chat("/spellatlas levels apply 0"));

        assertTrue(TestHost.chat("/spellatlas levels remove").contains("Spell levels removed. Reloading..."));
        assertFalse(Files.exists(pack));
        assertEquals(List.of(0.3, 0.25, 0.2, 0.15, 0.1), ServerConfigs.RARITY_CONFIG.get());
    }

    @Test
    void exportValidateSetsAndStatsReport() throws IOException {
        // The export goes to spell_atlas_export under the server directory, and the reply names
        // that absolute path.
        Path dir = TestHost.server().getServerDirectory().resolve("spell_atlas_export").toAbsolutePath();
        assertEquals(List.of("Exported to " + dir), TestHost.chat("/spellatlas export"));
        List<String> csv = Files.readAllLines(dir.resolve("spells.csv"));
        // Each CSV row starts with the spell id and its display name.
        assertTrue(csv.stream().anyMatch(l -> l.startsWith(FIREBOLT + ",Firebolt,")), csv.toString());

        List<String> check = TestHost.chat("/spellatlas validate");
        assertTrue(check.getFirst().matches("Spell Atlas data check: \\d+ errors, \\d+ warnings, \\d+ notes"), check.toString());
        assertTrue(check.get(1).startsWith("Addons with spells ("), check.toString());
        // Lines starting with "I " are notes and appear only with "validate all"; errors and
        // warnings use other prefixes, such as "E ".
        assertTrue(check.stream().noneMatch(l -> l.startsWith("I ")), "notes only with all: " + check);
        assertTrue(TestHost.chat("/spellatlas validate all").stream().anyMatch(l -> l.startsWith("I ")));

        // A broken data file: operators are told after the reload, others not.
        ServerPlayer other = TestHost.join("NotAnOp");
        // An empty JSON object in a reactions folder of a throwaway datapack is enough to give at
        // least one error.
        Path bad = TestHost.server().getWorldPath(net.minecraft.world.level.storage.LevelResource.DATAPACK_DIR)
                .resolve("commands_test/data/commands_test/spell_atlas_reactions/bad.json");
        Files.createDirectories(bad.getParent());
        Files.writeString(bad, "{}");
        try {
            // The pattern [1-9]\d* rules out zero errors, so the reload must really have found the
            // bad file.
            assertTrue(TestHost.chat("/reload").stream().anyMatch(l -> l.matches(
                    "Spell Atlas data check: [1-9]\\d* errors, \\d+ warnings\\. Run /spellatlas validate\\.")));
            // The non-operator joined before the reload and got no data check line.
            assertTrue(other.chatLog().stream().noneMatch(c -> c.getString().startsWith("Spell Atlas data check")));
            assertTrue(TestHost.chat("/spellatlas validate").stream().anyMatch(l -> l.startsWith("E reactions")
                    && l.contains("commands_test:bad")));
        } finally {
            // The file is removed and the data reloaded, so later tests see no error from it.
            Files.delete(bad);
            TestHost.chat("/reload");
        }

        String sets = TestHost.chat("/spellatlas sets").getFirst();
        assertTrue(sets.matches("\\d+ gear sets, \\d+ switched off:"), sets);

        ServerPlayer p = TestHost.join("StatsTarget");
        // Casts are written straight into the data without granting the spell, which is why the
        // stats show 12 casts but 0 spells found.
        data(p).casts().put(FIREBOLT, 12);
        List<String> stats = TestHost.chat("/spellatlas stats StatsTarget");
        assertEquals("Spell Atlas stats of StatsTarget", stats.getFirst());
        assertTrue(stats.contains("Casts: 12") && stats.contains("Spells found: 0 of " + AtlasSpells.all().size()), stats.toString());
        assertTrue(stats.stream().anyMatch(l -> l.startsWith("Most cast: Firebolt, 12 casts")), stats.toString());
    }

    @Test
    void adminResetsClearWhatTheyName() {
        ServerPlayer p = TestHost.join("ResetTarget");
        AtlasData d = data(p);
        d.rumours().add(FIREBOLT);
        // Claimed keys of several kinds: the rewards reset below clears the school, milestone and
        // mastery keys but keeps the title key.
        d.claimed().addAll(List.of("school:irons_spellbooks:fire", "milestone:5", "mastery:x", "title:kept"));
        // The changed data is stored back on the player's attachment before the commands read it.
        p.setData(SpellAtlas.DISCOVERED, d);

        assertTrue(TestHost.chat("/spellatlas rumours clear ResetTarget").contains("Rumours cleared for 1 players."));
        assertTrue(data(p).rumours().isEmpty());
        assertTrue(TestHost.chat("/spellatlas rewards reset ResetTarget").contains("Rewards reset for 1 players."));
        assertEquals(List.of("title:kept"), List.copyOf(data(p).claimed()));
        assertTrue(TestHost.chat("/spellatlas challenges reset ResetTarget").contains("Challenges reset for 1 players."));
        assertTrue(TestHost.chat("/spellatlas goals reset ResetTarget").contains("Pack goals reset for 1 players."));

        // A rebuild counts every online player, so the expected number comes from the player list
        // at that moment.
        int online = TestHost.server().getPlayerList().getPlayers().size();
        assertTrue(TestHost.chat("/spellatlas ranking rebuild").contains("Ranking rebuilt from " + online + " players."));
        assertTrue(TestHost.chat("/spellatlas ranking remove ResetTarget").contains("ResetTarget removed from the ranking."));
        // A second removal of the same player reports that they are no longer ranked.
        assertTrue(TestHost.chat("/spellatlas ranking remove ResetTarget").contains("ResetTarget is not in the ranking."));
        // An entity id with no bestiary entries gives a clear of 0 entries rather than an error.
        assertTrue(TestHost.chat("/spellatlas bestiary clear minecraft:nothing").contains("Bestiary cleared (0 entries)."));
        assertTrue(TestHost.chat("/spellatlas serverstats reset").contains("Server stats reset."));
    }

    @Test
    void pointsTreePointsAndRewards() {
        ServerPlayer p = TestHost.join("PointsTarget");
        assertTrue(TestHost.chat("/spellatlas points PointsTarget add 50").contains("PointsTarget has 50 Arcane Points."));
        // A negative add subtracts: 50 - 20 = 30. The same holds for tree points below: 5 - 2 = 3.
        assertTrue(TestHost.chat("/spellatlas points PointsTarget add -20").contains("PointsTarget has 30 Arcane Points."));
        assertEquals(List.of("PointsTarget has 30 Arcane Points."), TestHost.chat("/spellatlas points PointsTarget"));

        assertTrue(TestHost.chat("/spellatlas treepoints PointsTarget add 5").contains("PointsTarget has 5 tree points."));
        assertTrue(TestHost.chat("/spellatlas treepoints PointsTarget add -2").contains("PointsTarget has 3 tree points."));
        assertEquals(3, data(p).treePoints());

        // A points reward adds to the balance (30 + 10 = 40) and tells the player in chat.
        TestHost.chat("/spellatlas reward PointsTarget points 10");
        assertEquals(40, data(p).points());
        assertTrue(p.chatLog().getLast().getString().startsWith("+10 Arcane Points"), p.chatLog().getLast().getString());
        // The fire school is marked as chosen first, and the affinity reward of 10 lands on that
        // school.
        data(p).affinityChosen().add("irons_spellbooks:fire");
        TestHost.chat("/spellatlas reward PointsTarget affinity 10");
        assertEquals(10, data(p).affinity().get("irons_spellbooks:fire"), 0.001);
        assertEquals("+10 Fire affinity", p.chatLog().getLast().getString());
        // Item counts are summed over all main inventory stacks before and after the loot reward.
        // Any rise shows the table dropped something.
        int items = p.getInventory().items.stream().mapToInt(s -> s.getCount()).sum();
        TestHost.chat("/spellatlas reward PointsTarget loot rewards/challenge");
        assertTrue(p.getInventory().items.stream().mapToInt(s -> s.getCount()).sum() > items, "loot given");
    }

    @Test
    void anomalyCommandsOpenListScheduleAndClose() {
        ServerPlayer p = TestHost.join("RiftTarget");
        // The player is moved far out before the rift opens at their position.
        p.setPos(-5000, p.getY(), -5000);
        Anomalies a = Anomalies.get(TestHost.server());
        // The natural schedule is saved here and restored in finally, together with clearing the
        // pending level.
        int next = a.nextDay();
        try {
            assertTrue(TestHost.chat("/spellatlas anomaly start RiftTarget irons_spellbooks:fire hard")
                    .stream().anyMatch(l -> l.matches("Rift #\\d+ opened at -?\\d+ -?\\d+ -?\\d+\\.")));
            // The rift just opened is the last one in the list.
            Anomalies.Rift rift = a.all().getLast();
            assertEquals("irons_spellbooks:fire", rift.school);
            assertEquals(Anomalies.Level.HARD, rift.level);
            // The client's rift list is matched by x, z and school, showing the new rift was sent
            // to the client.
            assertTrue(ClientAtlas.rifts().rifts().stream().anyMatch(v -> v.x() == rift.pos.getX()
                    && v.z() == rift.pos.getZ() && v.school().equals("irons_spellbooks:fire")), "the client's rift list");
            List<String> info = TestHost.chat("/spellatlas anomaly info");
            assertTrue(info.getFirst().startsWith("Open rifts: " + a.open() + "."), info.toString());
            assertTrue(info.stream().anyMatch(l -> l.startsWith("#" + rift.id + " Fire Hard at ")), info.toString());

            assertTrue(TestHost.chat("/spellatlas anomaly difficulty catastrophe").contains("The next rift will be Catastrophe."));
            assertEquals(Anomalies.Level.CATASTROPHE, a.pending());
            // An unknown level gives the list of valid names and leaves the pending level at
            // Catastrophe.
            assertEquals(List.of("Unknown level: use easy, medium, hard or catastrophe."),
                    TestHost.chat("/spellatlas anomaly difficulty impossible"));
            assertEquals(Anomalies.Level.CATASTROPHE, a.pending());
            assertTrue(TestHost.chat("/spellatlas anomaly next 3").contains("Next natural rift in about 3 days."));
            // "next 3" schedules the natural rift for the current challenge day plus 3.
            assertEquals(Challenges.day() + 3, a.nextDay());

            // The expected count is read just before closing, so it includes any rifts open before
            // this test.
            int open = a.open();
            assertTrue(TestHost.chat("/spellatlas anomaly stop all").contains("Closed " + open + " rifts."));
            assertEquals(0, a.open());
            assertTrue(ClientAtlas.rifts().rifts().isEmpty());
            // With nothing open, a stop without "all" answers that no rift is open.
            assertEquals(List.of("No rift is open."), TestHost.chat("/spellatlas anomaly stop"));
        } finally {
            a.setPending(null);
            a.setNext(next);
        }
    }

    @Test
    void nemesisCommandsCreateListAndRemove() {
        ServerPlayer p = TestHost.join("NemesisTarget");
        p.setPos(5000, p.getY(), 5000);
        Nemeses n = Nemeses.get(TestHost.server());
        // With no mob near the player yet, creation is refused; the zombie spawned next gives it a
        // mob to use.
        assertEquals(List.of("No mob nearby can become a nemesis."), TestHost.chat("/spellatlas nemesis create NemesisTarget"));
        TestHost.spawn(EntityType.ZOMBIE, p);
        int before = n.all().size();
        assertTrue(TestHost.chat("/spellatlas nemesis create NemesisTarget").contains("A nemesis was made from the nearest mob."));
        assertEquals(before + 1, n.all().size());
        // The new nemesis is the last in the server's list, and the client's list must hold its id
        // as well.
        Nemeses.Nemesis made = n.all().getLast();
        assertTrue(ClientAtlas.nemeses().nemeses().stream().anyMatch(v -> v.id() == made.id), "the client's list");
        List<String> list = TestHost.chat("/spellatlas nemesis list");
        // The list starts with a header holding the total count, followed by one line per nemesis:
        // id, name, then details in brackets.
        assertEquals(n.all().size() + " nemeses:", list.getFirst());
        assertTrue(list.stream().anyMatch(l -> l.startsWith("#" + made.id + " " + made.name().getString() + " (")), list.toString());

        assertTrue(TestHost.chat("/spellatlas nemesis remove " + made.id).contains("Nemesis removed."));
        assertEquals(before, n.all().size());
        assertTrue(ClientAtlas.nemeses().nemeses().stream().noneMatch(v -> v.id() == made.id));
        // Removing the same id a second time finds nothing.
        assertTrue(TestHost.chat("/spellatlas nemesis remove " + made.id).contains("No nemesis with that id."));
    }

    @Test
    void duelCommandsInviteDeclineAcceptAndForfeit() {
        ServerPlayer a = TestHost.join("DuelA");
        ServerPlayer b = TestHost.join("DuelB");
        assertEquals(List.of("Duel challenge sent to DuelB."), as(a, "/duel DuelB"));
        // The invited player receives a line starting with the challenger's name and rating.
        assertTrue(b.chatLog().getLast().getString().startsWith("DuelA (rating "), b.chatLog().getLast().getString());
        assertEquals(List.of("You declined the duel."), as(b, "/duel decline"));
        assertEquals("DuelB declined your duel.", a.chatLog().getLast().getString());
        // Declining used up the invite, so a later accept has nothing to take.
        assertEquals(List.of("You have no duel invite."), as(b, "/duel accept"));

        // A fresh invite with the nopotions option is then accepted. The start message includes
        // the arena radius from the config.
        as(a, "/duel DuelB nopotions");
        assertTrue(as(b, "/duel accept").contains("Duel: DuelA against DuelB! Stay within "
                + AtlasConfig.DUEL_ARENA_RADIUS.get() + " blocks of the arena."));
        // The duel pairs the two players: each is recorded as the other's opponent until someone
        // forfeits.
        assertEquals(b.getUUID(), Duels.opponent(a.getUUID()));
        // A forfeit ends the duel and clears the pairing, so a second forfeit reports that there
        // is no duel.
        as(a, "/duel forfeit");
        assertNull(Duels.opponent(a.getUUID()));
        assertEquals(List.of("You are not in a duel."), as(a, "/duel forfeit"));
    }

    @Test
    void familiarAndMagnetSwitchTheirState() {
        ServerPlayer p = TestHost.join("SwitchTarget");
        // "/familiar off" sets familiarOff in the player data and "/familiar on" clears it again.
        assertEquals(List.of("Your familiar was sent away."), as(p, "/familiar off"));
        assertTrue(data(p).familiarOff());
        as(p, "/familiar on");
        assertFalse(data(p).familiarOff());

        assertEquals(List.of("Arcane magnet off"), as(p, "/arcanemagnet off"));
        assertTrue(data(p).magnetOff());
        // With no argument the reply is again "Arcane magnet off". It is the explicit "on" below
        // that clears the flag.
        assertEquals(List.of("Arcane magnet off"), as(p, "/arcanemagnet"));
        assertFalse(as(p, "/arcanemagnet on").contains("Arcane magnet off"));
        assertFalse(data(p).magnetOff());
    }
}
