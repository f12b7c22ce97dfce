/*
 * Holds one player's saved state: learned spells, per-spell tallies, weekly and daily challenge
 * counters, shop and tree points, affinity, cosmetics, catalog ledgers and preferences. The state
 * is read and written through a DataFixerUpper codec. The nested records Shop, Affinity, Extras,
 * Gameplay and Stored mirror the mutable fields, and decoding copies a Stored value into a fresh
 * instance. Encoding copies every field back into a new Stored snapshot. Accessors hand out the
 * live collections, so callers change state by mutating them directly. Day- and week-stamped
 * counters reset lazily, only when they are next asked for with a different stamp.
 */
package dev.zendera.spellatlas;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-player collected spells, per-spell cast counts and gameplay progress.
 */
public final class AtlasData {

    /** Shop progress: spendable progression points and bought unlocks. */
    private record Shop(int points, int earned, List<String> owned, List<String> equipped, int boughtSlots,
                         int sigilSlots, int spent) {
        /**
         * Every value is zero or empty, matching the codec defaults, so a missing "shop" block and
         * a fresh player decode alike.
         */
        static final Shop EMPTY = new Shop(0, 0, List.of(), List.of(), 0, 0, 0);

        /**
         * Each key is optional with a default, so a block written with fewer keys still decodes
         * and absent values fall back to zero or empty.
         */
        static final Codec<Shop> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("points", 0).forGetter(Shop::points),
                Codec.INT.optionalFieldOf("earned", 0).forGetter(Shop::earned),
                Codec.STRING.listOf().optionalFieldOf("owned", List.of()).forGetter(Shop::owned),
                Codec.STRING.listOf().optionalFieldOf("equipped", List.of()).forGetter(Shop::equipped),
                Codec.INT.optionalFieldOf("bought_slots", 0).forGetter(Shop::boughtSlots),
                Codec.INT.optionalFieldOf("sigil_slots", 0).forGetter(Shop::sigilSlots),
                Codec.INT.optionalFieldOf("spent", 0).forGetter(Shop::spent)
        ).apply(i, Shop::new));
    }

    /** Affinity: points per key, the chosen ones, and the schools used on the stamped day. */
    private record Affinity(Map<String, Double> points, List<String> chosen, int day, List<String> used) {
        /**
         * The day of -1 matches the initial value of affinityDay below, so an absent "affinity"
         * block and a newly created player agree.
         */
        static final Affinity EMPTY = new Affinity(Map.of(), List.of(), -1, List.of());

        /**
         * Points are stored as doubles keyed by string, and chosen and used are plain string lists
         * that become a list and a set after decoding.
         */
        static final Codec<Affinity> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("points", Map.of())
                        .forGetter(Affinity::points),
                Codec.STRING.listOf().optionalFieldOf("chosen", List.of()).forGetter(Affinity::chosen),
                Codec.INT.optionalFieldOf("day", -1).forGetter(Affinity::day),
                Codec.STRING.listOf().optionalFieldOf("used", List.of()).forGetter(Affinity::used)
        ).apply(i, Affinity::new));
    }

    /** Cosmetics, looks, preferences, goals, rift counter, beast ledger, tree points and kept titles. */
    private record Extras(List<String> cosmetics, java.util.Map<String, String> looks,
                           boolean familiarOff, boolean magnetOff, java.util.Map<String, Integer> goals,
                           int riftsSeen, List<String> beastSeen, List<String> beastDone,
                           int treeEarned, int treeSpent, java.util.Map<String, Integer> treePaid,
                           List<String> titlesKept) {
        /**
         * Used as the default for the "extras" key, so data without it decodes with both flags off
         * and all tallies at zero.
         */
        static final Extras EMPTY = new Extras(List.of(), java.util.Map.of(), false, false,
                java.util.Map.of(), 0, List.of(), List.of(), 0, 0, java.util.Map.of(), List.of());

        /**
         * Grouping these fields under a nested record keeps each RecordCodecBuilder group within
         * the library's limit of 16 fields.
         */
        static final Codec<Extras> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().optionalFieldOf("cosmetics", List.of()).forGetter(Extras::cosmetics),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("looks", java.util.Map.of())
                        .forGetter(Extras::looks),
                Codec.BOOL.optionalFieldOf("familiar_off", false).forGetter(Extras::familiarOff),
                Codec.BOOL.optionalFieldOf("magnet_off", false).forGetter(Extras::magnetOff),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("goals", java.util.Map.of())
                        .forGetter(Extras::goals),
                Codec.INT.optionalFieldOf("rifts_seen", 0).forGetter(Extras::riftsSeen),
                Codec.STRING.listOf().optionalFieldOf("beast_seen", List.of()).forGetter(Extras::beastSeen),
                Codec.STRING.listOf().optionalFieldOf("beast_done", List.of()).forGetter(Extras::beastDone),
                Codec.INT.optionalFieldOf("tree_earned", 0).forGetter(Extras::treeEarned),
                Codec.INT.optionalFieldOf("tree_spent", 0).forGetter(Extras::treeSpent),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("tree_paid", java.util.Map.of())
                        .forGetter(Extras::treePaid),
                Codec.STRING.listOf().optionalFieldOf("titles_kept", List.of()).forGetter(Extras::titlesKept)
        ).apply(i, Extras::new));
    }

    /**
     * The gameplay extensions in one nested codec layer, added as a single
     * optional field so data without it still decodes.
     */
    private record Gameplay(List<String> reactions, java.util.Map<String, String> perks,
                             java.util.Map<String, Integer> hunts, int studyDay, int studied,
                             int dailyDay, List<Integer> dailyProgress,
                             List<String> cards, int cardLevels, Shop shop, Affinity affinity,
                             int nemesesSlain, Extras extras) {
        /**
         * dailyDay is -1 here, the same as the field initializer, while studyDay defaults to 0.
         */
        static final Gameplay EMPTY = new Gameplay(List.of(), java.util.Map.of(), java.util.Map.of(),
                0, 0, -1, List.of(), List.of(), 0, Shop.EMPTY, Affinity.EMPTY, 0, Extras.EMPTY);

        /**
         * The shop, affinity and extras sub-blocks are each optional objects, so any of them may
         * be missing without failing the whole decode.
         */
        static final Codec<Gameplay> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().optionalFieldOf("reactions", List.of()).forGetter(Gameplay::reactions),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("perks", java.util.Map.of())
                        .forGetter(Gameplay::perks),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("hunts", java.util.Map.of())
                        .forGetter(Gameplay::hunts),
                Codec.INT.optionalFieldOf("study_day", 0).forGetter(Gameplay::studyDay),
                Codec.INT.optionalFieldOf("studied", 0).forGetter(Gameplay::studied),
                Codec.INT.optionalFieldOf("daily_day", -1).forGetter(Gameplay::dailyDay),
                Codec.INT.listOf().optionalFieldOf("daily_progress", List.of()).forGetter(Gameplay::dailyProgress),
                Codec.STRING.listOf().optionalFieldOf("cards", List.of()).forGetter(Gameplay::cards),
                Codec.INT.optionalFieldOf("card_levels", 0).forGetter(Gameplay::cardLevels),
                Shop.CODEC.optionalFieldOf("shop", Shop.EMPTY).forGetter(Gameplay::shop),
                Affinity.CODEC.optionalFieldOf("affinity", Affinity.EMPTY).forGetter(Gameplay::affinity),
                Codec.INT.optionalFieldOf("nemeses_slain", 0).forGetter(Gameplay::nemesesSlain),
                Extras.CODEC.optionalFieldOf("extras", Extras.EMPTY).forGetter(Gameplay::extras)
        ).apply(i, Gameplay::new));
    }

    /**
     * The stored map form. The codec below also reads the older list-only form.
     */
    private record Stored(List<String> spells, java.util.Map<String, Integer> casts,
                           java.util.Map<String, Double> damage, java.util.Map<String, Integer> kills,
                           java.util.Map<String, Double> healing, List<String> claimed,
                           String title, int week, List<Integer> progress,
                           List<String> rumours, int exploreKills, int exploreChests, Gameplay gameplay) {
        /**
         * "spells" is the only required key, so an input without it fails this branch, and
         * Codec.either then falls back to the plain list form.
         */
        static final Codec<Stored> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().fieldOf("spells").forGetter(Stored::spells),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("casts", java.util.Map.of())
                        .forGetter(Stored::casts),
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("damage", java.util.Map.of())
                        .forGetter(Stored::damage),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("kills", java.util.Map.of())
                        .forGetter(Stored::kills),
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("healing", java.util.Map.of())
                        .forGetter(Stored::healing),
                Codec.STRING.listOf().optionalFieldOf("claimed", List.of()).forGetter(Stored::claimed),
                Codec.STRING.optionalFieldOf("title", "").forGetter(Stored::title),
                Codec.INT.optionalFieldOf("week", 0).forGetter(Stored::week),
                Codec.INT.listOf().optionalFieldOf("progress", List.of()).forGetter(Stored::progress),
                Codec.STRING.listOf().optionalFieldOf("rumours", List.of()).forGetter(Stored::rumours),
                Codec.INT.optionalFieldOf("explore_kills", 0).forGetter(Stored::exploreKills),
                Codec.INT.optionalFieldOf("explore_chests", 0).forGetter(Stored::exploreChests),
                Gameplay.CODEC.optionalFieldOf("gameplay", Gameplay.EMPTY).forGetter(Stored::gameplay)
        ).apply(i, Stored::new));
    }

    /**
     * Decoding tries the map form first and then a bare list of spell ids, while encoding always
     * writes the map form. For example, ["a","b"] decodes to a player knowing a and b, with every
     * other value at its default.
     */
    public static final Codec<AtlasData> CODEC = Codec
            .either(Stored.CODEC, Codec.STRING.listOf())
            .xmap(
                either -> either.map(AtlasData::new, ids -> {
                    // The list form carries only spell ids, so everything else keeps the defaults
                    // from the private no-arg constructor.
                    AtlasData data = AtlasData.empty();
                    // Duplicate ids in the list collapse into the HashSet.
                    data.spells.addAll(ids);
                    return data;
                }),
                data -> Either.left(new Stored(
                        new ArrayList<>(data.spells), new java.util.HashMap<>(data.casts),
                        new java.util.HashMap<>(data.damage), new java.util.HashMap<>(data.kills),
                        new java.util.HashMap<>(data.healing), new ArrayList<>(data.claimed),
                        data.title, data.week, new ArrayList<>(data.progress), new ArrayList<>(data.rumours),
                        data.exploreKills, data.exploreChests,
                        new Gameplay(new ArrayList<>(data.reactions), new java.util.HashMap<>(data.perks),
                                new java.util.HashMap<>(data.hunts), data.studyDay, data.studied,
                                data.dailyDay, new ArrayList<>(data.dailyProgress),
                                new ArrayList<>(data.cards), data.cardLevels,
                                new Shop(data.points, data.pointsEarned,
                                        new ArrayList<>(data.shopOwned), new ArrayList<>(data.shopEquipped),
                                        data.boughtSlots, data.sigilSlots, data.shopSpent),
                                new Affinity(new java.util.HashMap<>(data.affinity),
                                        new ArrayList<>(data.affinityChosen), data.affinityDay,
                                        new ArrayList<>(data.affinityUsed)), data.nemesesSlain,
                                new Extras(new ArrayList<>(data.cosmetics),
                                        new java.util.HashMap<>(data.looks), data.familiarOff,
                                        data.magnetOff, new java.util.HashMap<>(data.goals), data.riftsSeen,
                                        new ArrayList<>(data.beastSeen), new ArrayList<>(data.beastDone),
                                        data.treeEarned, data.treeSpent, new java.util.HashMap<>(data.treePaid),
                                        new ArrayList<>(data.titlesKept)))))
            );

    /**
     * A set, so add() can report whether a spell is new.
     */
    private final Set<String> spells = new HashSet<>();
    /**
     * Cast counts per spell id, accumulated by addCast.
     */
    private final Map<String, Integer> casts = new HashMap<>();
    /** Cumulative damage dealt per spell. */
    private final Map<String, Double> damage = new HashMap<>();
    /**
     * Exposed only through kills(); no method here updates it, so callers mutate the map directly.
     */
    private final Map<String, Integer> kills = new HashMap<>();
    /** Cumulative healing per spell. */
    private final Map<String, Double> healing = new HashMap<>();
    /** Milestone ids already rewarded, stopping repeats. */
    private final Set<String> claimed = new HashSet<>();
    /**
     * Never null: the setter maps null to "" and the codec defaults to "".
     */
    private String title = "";
    /**
     * The week stamp that progress(int, int) compares against to decide whether to reset.
     */
    private int week;
    /**
     * One counter per challenge index for the stamped week.
     */
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Kept as a list, so order and duplicates survive.
     */
    private final List<String> rumours = new ArrayList<>();
    /**
     * Advanced by addExploration(false) and zeroed by resetExploration(false).
     */
    private int exploreKills;

    /** Exploration chest counter, kept apart from the kill counter. */
    private int exploreChests;
    /** Reactions discovered. */
    private final Set<String> reactions = new HashSet<>();
    /** Chosen perk per spell. */
    private final Map<String, String> perks = new HashMap<>();
    /** Hunt tallies, by type. */
    private final Map<String, Integer> hunts = new HashMap<>();
    /** Study count, stamped with its day. */
    private int studyDay;
    /**
     * Only meaningful while studyDay matches the day asked for; studied(int) reads it as 0
     * otherwise.
     */
    private int studied;

    /** Daily progress, stamped with its day. */
    private int dailyDay = -1;
    /** Cards collected. */
    private final Set<String> cards = new HashSet<>();
    /** Card levels bought. */
    private int cardLevels;
    /**
     * addPoints floors this at zero. refundPoints only adds to it.
     */
    private int points;
    /**
     * Grows only on positive addPoints calls; refunds and spending leave it unchanged.
     */
    private int pointsEarned;
    /**
     * Incremented one at a time by addBoughtSlot.
     */
    private int boughtSlots;
    /**
     * Incremented one at a time by addSigilSlot.
     */
    private int sigilSlots;
    /**
     * Changed through addShopSpent, which floors it at zero.
     */
    private int shopSpent;
    /**
     * A set, so owning an item twice is not recorded.
     */
    private final Set<String> shopOwned = new HashSet<>();
    /**
     * A list, unlike shopOwned, so equip order is kept and duplicates are not prevented here.
     */
    private final List<String> shopEquipped = new ArrayList<>();
    /**
     * Parallel to progress but stamped by dailyDay instead of week.
     */
    private final List<Integer> dailyProgress = new ArrayList<>();
    /**
     * Affinity points keyed by string, exposed live through affinity().
     */
    private final Map<String, Double> affinity = new HashMap<>();
    /**
     * An ordered list of chosen keys; nothing here limits its length or removes repeats.
     */
    private final List<String> affinityChosen = new ArrayList<>();
    /** Schools used on the affinity day. */
    private final Set<String> affinityUsed = new HashSet<>();
    /**
     * -1 means no day stamped yet. Setting it through affinityDay(int) leaves affinityUsed
     * unchanged.
     */
    private int affinityDay = -1;
    /**
     * Only grows, by one per addNemesisSlain call.
     */
    private int nemesesSlain;
    /** Cosmetics bought, by shop item id. */
    private final Set<String> cosmetics = new HashSet<>();
    /** Chosen local look, by category. */
    private final Map<String, String> looks = new HashMap<>();
    /**
     * Defaults to false both here and in the codec.
     */
    private boolean familiarOff;
    /**
     * Defaults to false both here and in the codec.
     */
    private boolean magnetOff;
    /** Pack-goal progress, by goal id. */
    private final Map<String, Integer> goals = new HashMap<>();
    /**
     * Set directly through riftsSeen(int) with no range check.
     */
    private int riftsSeen;
    /** Creature-catalog ledger — beasts met, and beasts fully studied. */
    private final Set<String> beastSeen = new LinkedHashSet<>();
    /**
     * Insertion order survives a save and load, since encoding writes the set in that order and
     * decoding re-adds in list order.
     */
    private final Set<String> beastDone = new LinkedHashSet<>();
    /** Tree ledger — points earned and points spent. */
    private int treeEarned;
    /**
     * Can exceed treeEarned; treePoints() hides that by flooring at zero.
     */
    private int treeSpent;
    /** Tree purchases, by key. */
    private final java.util.Map<String, Integer> treePaid = new java.util.HashMap<>();
    /** Titles once earned, kept in the order they were first earned. */
    private final Set<String> titlesKept = new LinkedHashSet<>();
    /**
     * Used by empty() and the list-form decoder; every field keeps its initializer.
     */
    private AtlasData() {
    }

    /**
     * Decoded values may be immutable defaults such as List.of(), so each is copied into the
     * mutable fields rather than kept. Duplicates in stored lists collapse wherever the field is a
     * set.
     */
    private AtlasData(Stored stored) {
        spells.addAll(stored.spells());
        casts.putAll(stored.casts());
        damage.putAll(stored.damage());
        kills.putAll(stored.kills());
        healing.putAll(stored.healing());
        claimed.addAll(stored.claimed());
        this.title = stored.title();
        this.week = stored.week();
        this.progress.addAll(stored.progress());
        this.rumours.addAll(stored.rumours());
        this.exploreKills = stored.exploreKills();
        this.exploreChests = stored.exploreChests();
        reactions.addAll(stored.gameplay().reactions());
        perks.putAll(stored.gameplay().perks());
        hunts.putAll(stored.gameplay().hunts());
        this.studyDay = stored.gameplay().studyDay();
        this.studied = stored.gameplay().studied();
        this.dailyDay = stored.gameplay().dailyDay();
        dailyProgress.addAll(stored.gameplay().dailyProgress());
        cards.addAll(stored.gameplay().cards());
        this.cardLevels = stored.gameplay().cardLevels();
        // The nested shop, affinity and extras blocks are flattened back into top-level fields.
        Shop shop = stored.gameplay().shop();
        this.points = shop.points();
        this.pointsEarned = shop.earned();
        shopOwned.addAll(shop.owned());
        shopEquipped.addAll(shop.equipped());
        this.boughtSlots = shop.boughtSlots();
        this.sigilSlots = shop.sigilSlots();
        this.shopSpent = shop.spent();
        Affinity aff = stored.gameplay().affinity();
        affinity.putAll(aff.points());
        affinityChosen.addAll(aff.chosen());
        this.affinityDay = aff.day();
        affinityUsed.addAll(aff.used());
        this.nemesesSlain = stored.gameplay().nemesesSlain();
        cosmetics.addAll(stored.gameplay().extras().cosmetics());
        looks.putAll(stored.gameplay().extras().looks());
        this.familiarOff = stored.gameplay().extras().familiarOff();
        this.magnetOff = stored.gameplay().extras().magnetOff();
        goals.putAll(stored.gameplay().extras().goals());
        this.riftsSeen = stored.gameplay().extras().riftsSeen();
        beastSeen.addAll(stored.gameplay().extras().beastSeen());
        beastDone.addAll(stored.gameplay().extras().beastDone());
        this.treeEarned = stored.gameplay().extras().treeEarned();
        this.treeSpent = stored.gameplay().extras().treeSpent();
        treePaid.putAll(stored.gameplay().extras().treePaid());
        titlesKept.addAll(stored.gameplay().extras().titlesKept());
    }

    /** Tree purchases, by key. */
    public java.util.Map<String, Integer> treePaid() {
        return treePaid;
    }

    /** Unspent tree points (never negative). */
    public int treePoints() {
        // With 5 earned and 8 spent, this returns 0 rather than -3.
        return Math.max(0, treeEarned - treeSpent);
    }

    public int treeEarned() {
        return treeEarned;
    }

    public int treeSpent() {
        return treeSpent;
    }

    public void addTreePoints(int n) {
        // Negative n is ignored, so the earned total never drops.
        this.treeEarned += Math.max(0, n);
    }

    public void spendTreePoints(int n) {
        // A negative n refunds, but spent is floored at zero: 3 spent with n = -5 gives 0.
        this.treeSpent = Math.max(0, this.treeSpent + n);
    }

    /** Titles once earned, which stay earned. */
    public Set<String> titlesKept() {
        return titlesKept;
    }

    /** Beasts met and beasts fully studied. */
    public java.util.Set<String> beastSeen() {
        return beastSeen;
    }

    public java.util.Set<String> beastDone() {
        return beastDone;
    }

    public int riftsSeen() {
        return riftsSeen;
    }

    public void riftsSeen(int value) {
        this.riftsSeen = value;
    }

    /** Pack-goal progress, by goal id. */
    public java.util.Map<String, Integer> goals() {
        return goals;
    }

    public boolean familiarOff() {
        return familiarOff;
    }

    public void familiarOff(boolean value) {
        this.familiarOff = value;
    }

    public boolean magnetOff() {
        return magnetOff;
    }

    public void magnetOff(boolean value) {
        this.magnetOff = value;
    }

    /** Cosmetic ids owned. */
    public java.util.Set<String> cosmetics() {
        return cosmetics;
    }

    /** Chosen local look, by category. */
    public java.util.Map<String, String> looks() {
        return looks;
    }

    public int nemesesSlain() {
        return nemesesSlain;
    }

    public void addNemesisSlain() {
        // No cap is applied; the counter only rises.
        nemesesSlain++;
    }

    /** Affinity points earned. */
    public java.util.Map<String, Double> affinity() {
        return affinity;
    }

    /** Chosen affinities. */
    public java.util.List<String> affinityChosen() {
        return affinityChosen;
    }

    /** Schools already used on the affinity day. */
    public java.util.Set<String> affinityUsed() {
        return affinityUsed;
    }

    public int affinityDay() {
        return affinityDay;
    }

    public void affinityDay(int day) {
        // Only the stamp changes; affinityUsed keeps its entries.
        this.affinityDay = day;
    }

    public static AtlasData empty() {
        // Returns a new object with all defaults; nothing is shared between instances.
        return new AtlasData();
    }

    public Set<String> spells() {
        // Returns the live set; changes made to it are what gets saved.
        return spells;
    }

    public Map<String, Integer> casts() {
        return casts;
    }

    public int casts(String spellId) {
        // Returns 0 for a spell that was never cast, without adding a map entry.
        return casts.getOrDefault(spellId, 0);
    }

    /** Cumulative damage per spell. */
    public Map<String, Double> damage() {
        return damage;
    }

    public Map<String, Integer> kills() {
        return kills;
    }

    public Map<String, Double> healing() {
        return healing;
    }

    /** Milestone ids already rewarded. */
    public Set<String> claimed() {
        return claimed;
    }

    public String title() {
        return title;
    }

    public void title(String value) {
        // Stores "" for null, so title() never returns null.
        this.title = value == null ? "" : value;
    }

    /**
     * This week's challenge progress. A new week resets the counters without
     * touching the claims record.
     */
    public List<Integer> progress(int currentWeek, int challenges) {
        // Example: stored week 3, called with week 4 and 3 challenges, clears the list and returns
        // [0,0,0]. The claimed set is left alone.
        if (week != currentWeek) {
            week = currentWeek;
            progress.clear();
        }
        // Only pads the list; if challenges shrinks, the extra counters stay and the list is never
        // truncated.
        while (progress.size() < challenges) {
            progress.add(0);
        }
        return progress;
    }

    /** Progression points to spend. */
    public int points() {
        return points;
    }

    /** Lifetime points earned, includes spent points. */
    public int pointsEarned() {
        return pointsEarned;
    }

    public void addPoints(int n) {
        // A negative n spends, floored at zero: 2 points with n = -5 leaves 0, and the 3 not
        // covered are simply lost.
        points = Math.max(0, points + n);
        // Only gains count toward the lifetime total.
        if (n > 0) {
            pointsEarned += n;
        }
    }

    public void refundPoints(int n) {
        // A negative refund is ignored, so this never lowers points, and pointsEarned is left
        // unchanged.
        points += Math.max(0, n);
    }

    public java.util.Set<String> shopOwned() {
        return shopOwned;
    }

    /** Equipped shop items. */
    public java.util.List<String> shopEquipped() {
        return shopEquipped;
    }

    /** Extra slots bought. */
    public int boughtSlots() {
        return boughtSlots;
    }

    public void addBoughtSlot() {
        boughtSlots++;
    }

    /** Extra sigil slots bought. */
    public int sigilSlots() {
        return sigilSlots;
    }

    public void addSigilSlot() {
        sigilSlots++;
    }

    public int shopSpent() {
        return shopSpent;
    }

    public void addShopSpent(int n) {
        // Floored at zero, so a negative n larger than the total leaves 0.
        shopSpent = Math.max(0, shopSpent + n);
    }

    /** Cards already collected. */
    public java.util.Set<String> cards() {
        return cards;
    }

    /** Card levels bought. */
    public int cardLevels() {
        return cardLevels;
    }

    public void addCardLevels(int levels) {
        // Floored at zero, so removing more levels than bought leaves 0.
        cardLevels = Math.max(0, cardLevels + levels);
    }

    /**
     * Today's daily progress. A new day resets the counters like the weekly
     * challenges, without touching the claims record.
     */
    public java.util.List<Integer> dailyProgress(int currentDay, int challenges) {
        // Same rule as the weekly list: stamp 6, called with day 7 and 2 challenges, gives [0,0];
        // the same day keeps existing counts.
        if (dailyDay != currentDay) {
            dailyDay = currentDay;
            dailyProgress.clear();
        }
        while (dailyProgress.size() < challenges) {
            dailyProgress.add(0);
        }
        return dailyProgress;
    }

    /** Stored rumours. */
    public java.util.List<String> rumours() {
        return rumours;
    }

    /**
     * Advances the chest or kill counter and returns the new count.
     */
    public int addExploration(boolean chest) {
        // Pre-increment returns the new count, so the first chest returns 1.
        return chest ? ++exploreChests : ++exploreKills;
    }

    public void resetExploration(boolean chest) {
        if (chest) {
            // Only the chosen counter is zeroed; the other keeps its count.
            exploreChests = 0;
        } else {
            exploreKills = 0;
        }
    }

    /** Discovered reactions. */
    public java.util.Set<String> reactions() {
        return reactions;
    }

    /** Chosen perks, by spell. */
    public java.util.Map<String, String> perks() {
        return perks;
    }

    public String perks(String spellId) {
        // Returns "" when no perk is chosen, the same empty convention as title.
        return perks.getOrDefault(spellId, "");
    }

    /** Hunt tallies, by type. */
    public java.util.Map<String, Integer> hunts() {
        return hunts;
    }

    public int addHunt(String type) {
        // merge returns the new tally, so the first hunt of a type returns 1.
        return hunts.merge(type, 1, Integer::sum);
    }

    /** Study count for the given day. */
    public int studied(int day) {
        // A count stamped for any other day reads as 0, which resets it without a write.
        return studyDay == day ? studied : 0;
    }

    public void addStudied(int day, int amount) {
        // Reading through studied(day) before restamping makes a new day start from 0. With stamp
        // 4 and 7 studied, addStudied(5, 2) gives 2; addStudied(4, 2) gives 9.
        studied = studied(day) + amount;
        studyDay = day;
    }

    /** @return true the first time this player learns the spell */
    public boolean add(String spellId) {
        // Set.add returns false for a spell already learned.
        return spells.add(spellId);
    }

    /** @return the new cast count for this spell */
    public int addCast(String spellId, int amount) {
        // Returns the new total; the first call returns amount itself, and a negative amount
        // lowers the count with no floor.
        return casts.merge(spellId, amount, Integer::sum);
    }

    /** Wipes every spell and its cast count. */
    public void clear() {
        // Only spells and casts are cleared; damage, kills, healing, claims and all other progress
        // stay.
        spells.clear();
        casts.clear();
    }

    public List<String> asList() {
        // A new list, so changing it does not affect the set; its order follows the HashSet and is
        // unspecified.
        return new ArrayList<>(spells);
    }
}
