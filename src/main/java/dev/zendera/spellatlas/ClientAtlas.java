/*
 * Keeps the client's copy of state pushed by the server in static volatile fields, one per topic,
 * so network and render code on different threads can read it. Each setter publishes a new object
 * in a single write. Most setters first copy the incoming collection (HashSet, HashMap,
 * List.copyOf, Map.copyOf), and none of the stored collections is changed after it is published,
 * so a reader holds either the old value or the new one whole. Getters hand out those shared
 * objects directly. The public callback fields start as no-op lambdas, so they can be invoked
 * before any handler is installed.
 */
package dev.zendera.spellatlas;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;

/** Client-side cache of what the server told us: known spells and cast counts. */
public final class ClientAtlas {

    /**
     * Starts empty, so knows is false and discoveredCount is 0 until the first set call replaces
     * it with a private HashSet.
     */
    private static volatile Set<String> spells = Set.of();
    /**
     * Treated as read-only once published; setCasts swaps in a new map rather than writing into
     * this one.
     */
    private static volatile Map<String, Integer> casts = new HashMap<>();
    private static volatile List<Integer> thresholds = List.of();
    private static volatile boolean masteryBonus;
    /**
     * Null until setRanking runs, so ranking() callers must handle null.
     */
    private static volatile AtlasPayloads.Ranking ranking;
    private static volatile String dailySpell = "";

    /**
     * Null until setCombat runs, like ranking and power.
     */
    private static volatile AtlasPayloads.CombatStats combat;
    private static volatile Map<String, List<String>> droppers = Map.of();
    /**
     * The default boards carry the same daily flag that setChallenges routes on: false here for
     * the weekly slot, and true below for the daily one.
     */
    private static volatile AtlasPayloads.Challenges challenges =
            new AtlasPayloads.Challenges(false, 0, List.of());
    private static volatile AtlasPayloads.Challenges dailyChallenges =
            new AtlasPayloads.Challenges(true, 0, List.of());
    private static volatile AtlasPayloads.Titles titles =
            new AtlasPayloads.Titles(List.of(), "", false);

    private static volatile AtlasPayloads.PackGoals packGoals =
            new AtlasPayloads.PackGoals(List.of());

    /**
     * Starts at 1 until the first setDaily call.
     */
    private static volatile int dailyMultiplier = 1;

    /** Called on server announcements. */
    public static volatile BiConsumer<String, Integer> onNotify = (n, r) -> {};
    /** Open a guide page. */
    public static volatile Consumer<String> onOpenGuide = page -> {};
    /** Called after a cast. */
    public static volatile BiConsumer<String, Integer> onCast = (spell, level) -> {};
    /** A screen effect triggered by the server. */
    public static volatile Consumer<Fx.Payload> onFx = fx -> {};
    /** A magic circle under a caster. */
    public static volatile Consumer<AtlasPayloads.CastCircle> onCircle = c -> {};
    /**
     * Replaced by setRumours with an unmodifiable copy; rumourAbout scans it in order.
     */
    private static volatile List<String> rumours = List.of();

    private ClientAtlas() {}

    /**
     * Replaces only the spell set, cast counts, thresholds and bonus flag, and every other topic
     * keeps its value. The four fields are written one after another, so a reader running during
     * this call can see the new spells next to the old counts.
     */
    public static void set(SyncPayload data) {
        spells = new HashSet<>(data.spells());
        casts = new HashMap<>(data.casts());
        // Sorted ascending into an unmodifiable list, so [25, 5, 10] from the server is stored as
        // [5, 10, 25] whatever order it arrived in.
        thresholds = data.thresholds().stream().sorted().toList();
        masteryBonus = data.masteryBonus();
    }

    public static void setCasts(String spellId, int count) {
        // Copy-on-write: a one-spell update builds a new map and publishes it in one write, so a
        // concurrent casts(...) sees either the old count or the new one and never a map that is
        // half updated.
        Map<String, Integer> fresh = new HashMap<>(casts);
        fresh.put(spellId, count);
        casts = fresh;
    }

    public static boolean knows(String spellId) {
        return spells.contains(spellId);
    }

    public static int casts(String spellId) {
        // Spells with no recorded count read as 0.
        return casts.getOrDefault(spellId, 0);
    }

    public static List<Integer> thresholds() {
        return thresholds;
    }

    public static boolean masteryBonus() {
        return masteryBonus;
    }

    public static void setDaily(AtlasPayloads.Daily payload) {
        dailySpell = payload.spell();
        dailyMultiplier = payload.multiplier();
    }

    public static String dailySpell() {
        return dailySpell;
    }

    public static int dailyMultiplier() {
        return dailyMultiplier;
    }

    public static int discoveredCount() {
        return spells.size();
    }

    /** The last combat stats. */
    public static AtlasPayloads.CombatStats combat() {
        return combat;
    }

    public static void setCombat(AtlasPayloads.CombatStats value) {
        combat = value;
    }

    /** The world bestiary; null until the server sends it, which it does when asked. */
    private static volatile AtlasPayloads.Bestiary bestiary;
    /** The beasts you have seen and the bestiary pages you have finished. */
    private static volatile AtlasPayloads.BeastLog beastLog = new AtlasPayloads.BeastLog(List.of(), List.of());

    public static AtlasPayloads.Bestiary bestiary() {
        return bestiary;
    }

    public static void setBestiary(AtlasPayloads.Bestiary value) {
        bestiary = value;
    }

    public static void setBeastLog(AtlasPayloads.BeastLog value) {
        beastLog = value;
    }

    /** Where each spell drops. */
    public static List<String> droppers(String spellId) {
        // Spells with no entry give an empty list, never null.
        return droppers.getOrDefault(spellId, List.of());
    }

    public static void setDroppers(Map<String, List<String>> value) {
        // Map.copyOf detaches the stored map from the caller's map, makes it unmodifiable, and
        // throws on null keys or values.
        droppers = Map.copyOf(value);
    }

    /** The weekly challenge board. */
    public static AtlasPayloads.Challenges challenges() {
        return challenges;
    }

    /** The daily challenge board. */
    public static AtlasPayloads.Challenges dailyChallenges() {
        return dailyChallenges;
    }

    /** Stores the board in the daily or weekly slot by its flag. */
    public static void setChallenges(AtlasPayloads.Challenges value) {
        // Example: a board whose daily() is true replaces dailyChallenges and leaves the weekly
        // board untouched.
        if (value.daily()) {
            dailyChallenges = value;
        } else {
            challenges = value;
        }
    }

    /** Last pack-goal push from the server. */
    public static AtlasPayloads.PackGoals packGoals() {
        return packGoals;
    }

    public static void setPackGoals(AtlasPayloads.PackGoals value) {
        packGoals = value;
    }

    /** Your titles. */
    public static AtlasPayloads.Titles titles() {
        return titles;
    }

    public static void setTitles(AtlasPayloads.Titles value) {
        titles = value;
    }

    /** Your rumours, one line each. */
    public static List<String> rumours() {
        return rumours;
    }

    public static void setRumours(List<String> value) {
        rumours = List.copyOf(value);
    }

    /** The rumour about one spell, or null. */
    public static String rumourAbout(String spellId) {
        // Linear scan in list order. The first line whose spell matches wins, and null means no
        // line names that spell.
        for (String line : rumours) {
            if (Rumours.spellOf(line).equals(spellId)) {
                return line;
            }
        }
        return null;
    }

    public static AtlasPayloads.Ranking ranking() {
        return ranking;
    }

    public static void setRanking(AtlasPayloads.Ranking value) {
        ranking = value;
    }

    /**
     * Starts as Rules.OFF and changes only through setRules; shopWears reads it on every call.
     */
    private static volatile AtlasPayloads.Rules rules = AtlasPayloads.Rules.OFF;

    public static AtlasPayloads.Rules rules() {
        return rules;
    }

    private static volatile AtlasPayloads.NemesisList nemeses = AtlasPayloads.NemesisList.EMPTY;

    /** Your nemeses. */
    public static AtlasPayloads.NemesisList nemeses() {
        return nemeses;
    }

    public static void setNemeses(AtlasPayloads.NemesisList value) {
        nemeses = value;
    }

    private static volatile AtlasPayloads.DuelInfo duels = AtlasPayloads.DuelInfo.EMPTY;

    /** The duel's rating, stats and history. */
    public static AtlasPayloads.DuelInfo duels() {
        return duels;
    }

    public static void setDuels(AtlasPayloads.DuelInfo value) {
        duels = value;
    }

    private static volatile AtlasPayloads.Rifts rifts = AtlasPayloads.Rifts.EMPTY;

    /** The rift list. */
    public static AtlasPayloads.Rifts rifts() {
        return rifts;
    }

    public static void setRifts(AtlasPayloads.Rifts value) {
        rifts = value;
    }

    private static volatile AtlasPayloads.AffinityState affinity = AtlasPayloads.AffinityState.EMPTY;

    /** Your school affinity state. */
    public static AtlasPayloads.AffinityState affinity() {
        return affinity;
    }

    public static void setAffinity(AtlasPayloads.AffinityState value) {
        affinity = value;
    }

    public static void setRules(AtlasPayloads.Rules value) {
        rules = value;
        // Also forwards the ironsOnly flag to AtlasSpells, so that class follows each rules
        // update.
        AtlasSpells.setIronsOnly(value.ironsOnly());
    }

    private static volatile List<AtlasPayloads.ReactionView> reactions = List.of();
    /**
     * Ids of the reactions the player knows, kept apart from the full reactions list; setReactions
     * replaces both.
     */
    private static volatile Set<String> knownReactions = Set.of();
    private static volatile Map<String, String> perks = Map.of();
    private static volatile Map<String, Integer> hunts = Map.of();
    private static volatile AtlasPayloads.StudyState study = new AtlasPayloads.StudyState(0, 0);

    /** Called when a reaction starts. */
    public static volatile Consumer<String> onReaction = id -> {};

    public static List<AtlasPayloads.ReactionView> reactions() {
        return reactions;
    }

    public static AtlasPayloads.ReactionView reaction(String id) {
        // Returns the first view with a matching id, or null when the list has none.
        for (AtlasPayloads.ReactionView view : reactions) {
            if (view.id().equals(id)) {
                return view;
            }
        }
        return null;
    }

    public static boolean knowsReaction(String id) {
        return knownReactions.contains(id);
    }

    public static void setReactions(AtlasPayloads.ReactionList value) {
        reactions = List.copyOf(value.reactions());
        // Set.copyOf keeps a single entry for any id the payload repeats.
        knownReactions = Set.copyOf(value.known());
    }

    /** Text of your perks in a spell, empty if none. */
    public static String perks(String spellId) {
        return perks.getOrDefault(spellId, "");
    }

    public static void setPerks(Map<String, String> value) {
        perks = Map.copyOf(value);
    }

    /** Hunt progress by type. */
    public static int hunts(String type) {
        return hunts.getOrDefault(type, 0);
    }

    /** The whole progress map. */
    public static Map<String, Integer> huntsSnapshot() {
        // Returns the stored unmodifiable map itself. A caller holding it keeps that snapshot
        // after the next setHunts replaces the field.
        return hunts;
    }

    public static void setHunts(Map<String, Integer> value) {
        hunts = Map.copyOf(value);
    }

    private static volatile AtlasPayloads.TreeState tree = AtlasPayloads.TreeState.EMPTY;

    /** Your talent tree. */
    public static AtlasPayloads.TreeState tree() {
        return tree;
    }

    public static void setTree(AtlasPayloads.TreeState value) {
        tree = value;
    }

    private static volatile AtlasPayloads.Relations relations =
            new AtlasPayloads.Relations(List.of(), false, 1.0);

    /** Party relations. */
    public static AtlasPayloads.Relations relations() {
        return relations;
    }

    public static void setRelations(AtlasPayloads.Relations value) {
        relations = value;
    }

    /** Every known gear set. */
    private static volatile List<SetBonuses.GearSet> sets = List.of();
    /**
     * Replaced together with sets by setSets; setDisabled and hiddenPages read them.
     */
    private static volatile List<String> disabledSets = List.of();
    private static volatile List<String> hiddenPages = List.of();

    /** One set by id, or null. */
    public static SetBonuses.GearSet gearSet(String id) {
        // Returns the first set with a matching id, or null.
        for (SetBonuses.GearSet set : sets) {
            if (set.id().equals(id)) {
                return set;
            }
        }
        return null;
    }
    /** Bumps on every setSets call. */
    private static volatile int setsVersion;

    public static void setSets(List<SetBonuses.GearSet> value, List<String> disabled,
                               List<String> hidden) {
        sets = List.copyOf(value);
        disabledSets = List.copyOf(disabled);
        hiddenPages = List.copyOf(hidden);
        // A reader can compare setsVersion() with a value it saved earlier to notice new set lists
        // without comparing the lists themselves.
        setsVersion++;
    }

    /** The last build error key, and when it happened. */
    private static volatile String buildError = "";
    /**
     * Stamped from Util.getMillis by setBuildError, so compare it with that same clock; it stays 0
     * until the first error.
     */
    private static volatile long buildErrorAt;

    /** Power state; null until the server sends it. */
    private static volatile AtlasPayloads.PowerState power;

    public static int setsVersion() {
        return setsVersion;
    }

    public static void setBuildError(String error) {
        buildError = error;
        buildErrorAt = Util.getMillis();
    }

    public static String buildError() {
        return buildError;
    }

    public static long buildErrorAt() {
        return buildErrorAt;
    }

    /** Permission level 2, or the singleplayer owner. */
    public static boolean isOp() {
        Minecraft mc = Minecraft.getInstance();
        // False while there is no local player. Otherwise true at permission level 2 or above, or
        // whenever an integrated server is running.
        return mc.player != null && (mc.player.hasPermissions(2) || mc.hasSingleplayerServer());
    }

    public static List<String> hiddenPages() {
        return hiddenPages;
    }
    /** All gear sets. */
    public static List<SetBonuses.GearSet> gearSets() {
        return sets;
    }

    public static boolean setDisabled(String id) {
        // Checked against the disabled ids from the last setSets call.
        return disabledSets.contains(id);
    }

    public static AtlasPayloads.PowerState power() {
        return power;
    }

    public static void setPower(AtlasPayloads.PowerState value) {
        power = value;
    }

    private static volatile AtlasPayloads.ShopState shop = AtlasPayloads.ShopState.EMPTY;
    private static volatile AtlasPayloads.CosmeticState cosmetics = AtlasPayloads.CosmeticState.EMPTY;

    /** Your cosmetic state. */
    public static AtlasPayloads.CosmeticState cosmetics() {
        return cosmetics;
    }

    public static void setCosmetics(AtlasPayloads.CosmeticState value) {
        cosmetics = value;
    }

    /** Your shop state. */
    public static AtlasPayloads.ShopState shop() {
        return shop;
    }

    public static void setShop(AtlasPayloads.ShopState value) {
        shop = value;
    }

    /** Is this shop perk active for you right now. */
    public static boolean shopWears(String id) {
        // With the tree on, owned non-keystone perks count without a slot.
        if (rules.shop() && tree.enabled()) {
            // Reached only when the shop rule and the tree are both on. An unknown id (null perk)
            // or a keystone skips this branch and falls through to the slot check.
            ShopPerks.Perk perk = ShopPerks.get(id);
            if (perk != null && !ShopTree.isKeystone(perk)) {
                return shop.owned().contains(id);
            }
        }
        // A perk counts only if it is equipped within the first slots() entries. Example: equipped
        // [a, b, c] with 2 slots makes a and b active and c not, and an id that is not equipped
        // gives index -1 and false. With the shop rule off, both paths return false.
        int index = shop.equipped().indexOf(id);
        return rules.shop() && index >= 0 && index < shop.slots();
    }

    private static volatile java.util.Set<String> cards = java.util.Set.of();
    private static volatile int cardLevels;

    /** Is this card owned. */
    public static boolean ownsCard(String card) {
        return cards.contains(card);
    }

    /** Levels spent on cards. */
    public static int cardLevels() {
        return cardLevels;
    }

    public static void setCards(AtlasPayloads.Cards value) {
        // Set.copyOf keeps a single entry for any card id the payload repeats.
        cards = Set.copyOf(value.owned());
        cardLevels = value.spent();
    }

    /** Today's study count, 0 on another day. */
    public static int studiedToday() {
        // A count stored for another day reads as 0 without waiting for a new payload. Example: if
        // study.day() differs from Study.today() and used is 3, this returns 0.
        return study.day() == Study.today() ? study.used() : 0;
    }

    public static void setStudy(AtlasPayloads.StudyState value) {
        study = value;
    }
}
