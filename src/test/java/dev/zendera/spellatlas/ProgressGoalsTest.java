/*
 * Tests what progress pays out: challenge rewards and sigils, titles with their display name and
 * mana bonus, milestone and mastery rewards, rumours from kills, the daily spell broadcast, and
 * the answers to ranking, stats and droppers requests. Tests change AtlasConfig values and the
 * world's day time, and restore them in finally blocks so later tests see the original settings. A
 * static listener records every title change as an old>new string for the title test to compare.
 */
package dev.zendera.spellatlas;

import static dev.zendera.spellatlas.TestHost.UNKNOWN;
import static dev.zendera.spellatlas.TestHost.cast;
import static dev.zendera.spellatlas.TestHost.chat;
import static dev.zendera.spellatlas.TestHost.chatSince;
import static dev.zendera.spellatlas.TestHost.item;
import static dev.zendera.spellatlas.TestHost.plainSpells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zendera.spellatlas.api.TitleChangedEvent;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** What progress pays (challenges, titles, rewards and rumours, the daily spell, requests). */
class ProgressGoalsTest {
    static final List<String> TITLE_CHANGES = new ArrayList<>();

    static {
        // An empty title appears as an empty side, so clearing a title records "old>".
        NeoForge.EVENT_BUS.addListener(TitleChangedEvent.class, e -> TITLE_CHANGES.add(e.getOldTitle() + ">" + e.getNewTitle()));
    }

    static boolean rolled(List<Challenges.Challenge> roll, String kind) {
        return roll.stream().anyMatch(c -> c.kind().equals(kind));
    }

    /**
     * orElseThrow fails the test if the board has no challenge of that kind.
     */
    static AtlasPayloads.ChallengeView view(AtlasPayloads.Challenges board, String kind) {
        return board.challenges().stream().filter(c -> c.kind().equals(kind)).findFirst().orElseThrow();
    }

    /** A zombie next to the player, hit with the player's strongest spells until it dies. */
    static void killZombie(ServerPlayer player) {
        // Spawns a zombie beside the player.
        Zombie zombie = TestHost.spawn(EntityType.ZOMBIE, player);
        List<String> spells = List.of("eldritch_blast", "lightning_bolt", "fireball", "icicle");
        // Cycles through the four spells by i modulo 4, each at its max level. The loop has no
        // limit and ends only when the zombie dies.
        for (int i = 0; !zombie.isDeadOrDying(); i++) {
            AbstractSpell spell = SpellRegistry.getSpell("irons_spellbooks:" + spells.get(i % spells.size()));
            cast(player, spell.getSpellId(), zombie, spell.getMaxLevel());
        }
    }

    @Test
    void castsFinishChallengesThatPayRewardsAndSigils() {
        ServerPlayer dev = TestHost.serverPlayer();
        ServerLevel level = TestHost.server().overworld();
        long time = level.getDayTime();
        double sigilChance = AtlasConfig.SIGIL_WEEKLY_CHANCE.get();
        // The client's chat line count before the test, so chatSince reads only the lines this
        // test added.
        int lines = TestHost.client().gui.getChat().getMessages().size();
        dev.getInventory().items.forEach(stack -> stack.setCount(0));
        try {
            // Far in the future: a day asking for rare casts in a week asking for mastery ranks.
            long day = 9000;
            // Steps one day (24000 ticks) at a time from day 9000 until the daily roll holds
            // cast_rare and the weekly roll holds mastery. The loop has no limit.
            do level.setDayTime(day++ * 24000L);
            while (!rolled(Challenges.daily(), "cast_rare") || !rolled(Challenges.current(), "mastery"));
            // A chance of 1.0 makes finishing the weekly challenge yield the sigil asserted below.
            AtlasConfig.SIGIL_WEEKLY_CHANCE.set(1.0);
            cast(dev, UNKNOWN, null);
            // An unknown spell does not count toward cast_rare.
            assertEquals(0, view(Challenges.view(dev, true), "cast_rare").progress());

            int rare = view(Challenges.view(dev, true), "cast_rare").target();
            // Spells whose rarity at level 1 is at least RARE; the first target-many of them
            // finish the challenge.
            List<String> rareSpells = AtlasSpells.all().stream()
                    .filter(s -> AtlasSpells.rarity(s, 1).getValue() >= SpellRarity.RARE.getValue())
                    .map(AbstractSpell::getSpellId).toList();
            for (String id : rareSpells.subList(0, rare)) assertTrue(cast(dev, id, null), id);
            // cast_rare is read with true and mastery with false, matching the daily and weekly
            // rolls checked above.
            int ranks = view(Challenges.view(dev, false), "mastery").target();
            // Rare spells are left out, and each plain spell set one short of the first threshold
            // gains one rank from its cast, so ranks casts give ranks ranks.
            List<String> plain = plainSpells().stream().filter(id -> !rareSpells.contains(id)).toList();
            for (String id : plain.subList(0, ranks)) {
                TestHost.chat("/spellatlas mastery Dev \"" + id + "\" " + (Mastery.serverThresholds().getFirst() - 1));
                cast(dev, id, null);
            }
            TestHost.tick(20);
        } finally {
            AtlasConfig.SIGIL_WEEKLY_CHANCE.set(sigilChance);
            level.setDayTime(time);
        }
        AtlasPayloads.ChallengeView daily = view(ClientAtlas.dailyChallenges(), "cast_rare");
        assertEquals(daily.target(), daily.progress());
        assertTrue(daily.done());
        assertTrue(view(ClientAtlas.challenges(), "mastery").done());
        // Read from this test's chat only: earlier tests' lines could have said the same.
        List<String> told = chatSince(lines);
        assertTrue(told.stream().anyMatch(line -> line.startsWith("Daily challenge done: ")), told.toString());
        assertTrue(told.stream().anyMatch(line -> line.startsWith("Weekly challenge done: ")), told.toString());
        assertTrue(told.contains("You found a perk sigil!"), told.toString());
        assertTrue(dev.getInventory().countItem(SpellAtlas.PERK_SIGIL.get()) >= 1);
        // The weekly table gives essence and 4 emeralds, and a scroll comes with it.
        int emeralds = dev.getInventory().countItem(item("minecraft:emerald"));
        // Each roll of the table gives 4 emeralds, so a count of 8 means two rolls.
        assertTrue(emeralds > 0 && emeralds % 4 == 0, emeralds + " emeralds");
        assertTrue(dev.getInventory().countItem(ItemRegistry.SCROLL.get()) >= 1);
        // Emptying the inventory keeps these rewards out of later tests.
        dev.getInventory().items.forEach(stack -> stack.setCount(0));
    }

    @Test
    void earnedTitlesAreCelebratedWornAndGiveTheirBonus() {
        ServerPlayer seeker = TestHost.join("TitleSeeker");
        TestHost.tick(40);
        // Casts the first Titles.DISCOVER[0] plain spells, the count the first discovery title
        // needs.
        for (String id : plainSpells().subList(0, Titles.DISCOVER[0])) cast(seeker, id, null);
        TestHost.tick(40);
        assertTrue(Titles.earned(seeker).contains("discover:10"));
        assertTrue(chat(seeker).contains("New title: Apprentice"), chat(seeker).toString());

        ServerPlayer dev = TestHost.serverPlayer();
        TestHost.grantAll();
        String before = ClientAtlas.titles().chosen();
        TITLE_CHANGES.clear();
        // The title is not earned, so the chosen title stays as it was and no change is recorded.
        PacketDistributor.sendToServer(new AtlasPayloads.SetTitle("grandmaster"));
        assertEquals(before, ClientAtlas.titles().chosen(), "an unearned title is ignored");
        // Clearing the title first makes the mana read below free of any title bonus.
        PacketDistributor.sendToServer(new AtlasPayloads.SetTitle(""));
        double plainMana = dev.getAttributeValue(AttributeRegistry.MAX_MANA);
        PacketDistributor.sendToServer(new AtlasPayloads.SetTitle("discover:10"));
        assertEquals("discover:10", ClientAtlas.titles().chosen());
        assertEquals("[Apprentice] Dev", dev.getDisplayName().getString());
        assertEquals("[Apprentice] Dev", dev.getTabListDisplayName().getString());
        // Wearing the title adds exactly Balance's apprenticeMana to max mana.
        assertEquals(plainMana + Balance.d("titles.apprenticeMana"), dev.getAttributeValue(AttributeRegistry.MAX_MANA), 0.001);
        assertEquals("discover:10", AtlasRanking.get(TestHost.server()).snapshot(dev).own().title());
        PacketDistributor.sendToServer(new AtlasPayloads.SetTitle(""));
        assertEquals("Dev", dev.getDisplayName().getString());
        assertEquals(plainMana, dev.getAttributeValue(AttributeRegistry.MAX_MANA), 0.001);
        // Three changes: the earlier title to none, none to discover:10, and back to none; the
        // refused title left no record.
        assertEquals(List.of(before + ">", ">discover:10", "discover:10>"), TITLE_CHANGES);
    }

    @Test
    void milestonesAndRanksRollRewardsAndKillsBringRumours() {
        ServerPlayer player = TestHost.join("RewardHunter");
        ServerPlayer watcher = TestHost.join("RewardWatcher");
        List<? extends Integer> milestones = AtlasConfig.BROADCAST_MILESTONES.get();
        int kills = AtlasConfig.RUMOUR_KILLS.get();
        boolean weekly = AtlasConfig.CHALLENGES.get();
        boolean daily = AtlasConfig.DAILY_CHALLENGES.get();
        boolean nemesis = AtlasConfig.NEMESIS.get();
        String spell = plainSpells().getLast();
        try {
            // Only these rewards this time: no challenge pays, and every rumour is about a spell.
            AtlasConfig.CHALLENGES.set(false);
            AtlasConfig.DAILY_CHALLENGES.set(false);
            AtlasConfig.NEMESIS.set(false);
            // A milestone at 2 makes the second discovered spell cross it, and a rumour comes
            // every 2 kills.
            AtlasConfig.BROADCAST_MILESTONES.set(List.of(2));
            AtlasConfig.RUMOUR_KILLS.set(2);
            TestHost.chat("/spellatlas mastery RewardHunter \"" + spell + "\" " + (Mastery.serverThresholds().getFirst() - 1));
            // This cast takes the spell to mastery rank 1; the next casts another spell, making
            // two discovered.
            cast(player, spell, null);
            cast(player, plainSpells().getFirst(), null);
            // mastery_1: 2 essence; milestone: 4 essence and 4 experience bottles.
            assertEquals(6, player.getInventory().countItem(ItemRegistry.ARCANE_ESSENCE.get()));
            assertEquals(4, player.getInventory().countItem(item("minecraft:experience_bottle")));
            killZombie(player);
            assertEquals(List.of(), player.getData(SpellAtlas.DISCOVERED).rumours(), "one kill of two");
            killZombie(player);
        } finally {
            AtlasConfig.CHALLENGES.set(weekly);
            AtlasConfig.DAILY_CHALLENGES.set(daily);
            AtlasConfig.NEMESIS.set(nemesis);
            AtlasConfig.BROADCAST_MILESTONES.set(milestones);
            AtlasConfig.RUMOUR_KILLS.set(kills);
        }
        String name = SpellRegistry.getSpell(spell).getDisplayName(player).getString();
        assertTrue(chat(player).contains("Reward for " + name + " mastery I!"), chat(player).toString());
        assertTrue(chat(player).contains("Reward for 2 spells discovered!"), chat(player).toString());
        assertTrue(chat(watcher).contains("RewardHunter has discovered 2 spells!"), chat(watcher).toString());

        List<String> rumours = player.getData(SpellAtlas.DISCOVERED).rumours();
        assertEquals(1, rumours.size());
        // The rumour's spell is one the player has not discovered.
        assertFalse(player.getData(SpellAtlas.DISCOVERED).spells().contains(Rumours.spellOf(rumours.getFirst())));
        assertTrue(chat(player).stream().anyMatch(line -> line.startsWith("A rumour: ")), chat(player).toString());
    }

    /** The day the spell of the day was last rolled and reported on. */
    static void seen(long day) {
        // Both fields are set by reflection, so the next check treats that day as rolled and
        // reported.
        for (String name : List.of("day", "reported")) TestHost.setField(DailySpell.class, name, day);
    }

    @Test
    void aNewDaySendsTheSpellOfTheDayToEveryone() throws Exception {
        ServerPlayer dev = TestHost.serverPlayer();
        long today = java.time.LocalDate.now().toEpochDay();
        // Called first so a spell of the day exists before its day is marked as seen.
        DailySpell.get();
        seen(today);
        // Blanking the client's daily spell makes any later send visible.
        ClientAtlas.setDaily(new AtlasPayloads.Daily("", 0));
        // The spell is checked once a game minute (the server alone runs it): the same day sends nothing.
        TestHost.serverTicks(1200);
        assertEquals("", ClientAtlas.dailySpell());
        // The day before, as the server last saw it; then a cast after midnight, before the check.
        seen(today - 1);
        cast(dev, "irons_spellbooks:firebolt", null);
        TestHost.serverTicks(1200);
        // The client now holds the server's spell of the day and the configured multiplier.
        assertEquals(DailySpell.get(), ClientAtlas.dailySpell());
        assertFalse(ClientAtlas.dailySpell().isEmpty());
        assertEquals(AtlasConfig.SPELL_OF_DAY_MULTIPLIER.get(), ClientAtlas.dailyMultiplier());
    }

    @Test
    void rankingStatsAndDroppersAreAnsweredOnRequest() {
        ServerPlayer rival = TestHost.join("RankRival");
        ServerPlayer dev = TestHost.serverPlayer();
        TestHost.chat("/spellatlas reset Dev");
        // Earlier tests have cast already, so the server total is read as a baseline.
        long casts = AtlasRanking.get(TestHost.server()).snapshot(dev).server().totalCasts();
        // Three distinct casts for the rival against two for Dev, so the rival ranks ahead.
        for (String id : plainSpells().subList(0, 3)) cast(rival, id, null);
        // A fresh zombie gives magic_missile a target, so damage is recorded.
        Zombie zombie = EntityType.ZOMBIE.create(dev.serverLevel());
        dev.serverLevel().addFreshEntity(zombie);
        String hit = "irons_spellbooks:magic_missile";
        cast(dev, hit, zombie);
        cast(dev, "irons_spellbooks:heal", null);

        PacketDistributor.sendToServer(new AtlasPayloads.RankingRequest());
        AtlasPayloads.Ranking ranking = ClientAtlas.ranking();
        assertTrue(ranking.enabled());
        assertEquals(new AtlasPayloads.Row("Dev", 2, 0, Titles.shown(dev.getData(SpellAtlas.DISCOVERED))), ranking.own());
        int rivalRank = AtlasRanking.get(TestHost.server()).snapshot(rival).ownRank();
        assertTrue(rivalRank > 0 && rivalRank < ranking.ownRank(), ranking.toString());
        // The baseline plus the rival's 3 casts and Dev's 2.
        assertEquals(casts + 5, ranking.server().totalCasts());

        PacketDistributor.sendToServer(new AtlasPayloads.StatsRequest());
        assertEquals(dev.getData(SpellAtlas.DISCOVERED).damage(), ClientAtlas.combat().damage());
        assertTrue(ClientAtlas.combat().damage().get(hit) > 0);
        // Healing from heal is recorded under the key irons_spellbooks:holy.
        assertTrue(ClientAtlas.combat().healing().get("irons_spellbooks:holy") > 0);

        // A placeholder the reply must overwrite; getOrDefault covers a spell with no droppers,
        // which the client also reports as an empty list.
        ClientAtlas.setDroppers(Map.of(hit, List.of("minecraft:nothing")));
        PacketDistributor.sendToServer(new AtlasPayloads.DroppersRequest());
        assertEquals(Bestiary.get(TestHost.server()).droppersView().bySpell().getOrDefault(hit, List.of()), ClientAtlas.droppers(hit));

        // With the ranking switched off the answer still comes, empty.
        boolean on = AtlasConfig.RANKING.get();
        AtlasConfig.RANKING.set(false);
        try {
            PacketDistributor.sendToServer(new AtlasPayloads.RankingRequest());
        } finally {
            AtlasConfig.RANKING.set(on);
        }
        // The reply to the request made with ranking off is disabled and carries an empty top
        // list.
        assertFalse(ClientAtlas.ranking().enabled());
        assertEquals(List.of(), ClientAtlas.ranking().top());
    }
}
