package dev.zendera.spellatlas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The perk shop: the built-in perk groups and their perks, their descriptions and
 * drawbacks, and the slot and cost rules. {@link #register} adds another mod's group.
 */
public final class ShopPerks {

    /** Open to extension: an addon mod passes its own group to {@link #register}. */
    public static final List<String> GROUPS = new java.util.concurrent.CopyOnWriteArrayList<>(List.of(
            "attack", "defence", "summons", "mana", "utility"));

    /** A group's icon item id, keyed by group id. */
    public static final Map<String, String> GROUP_ICONS = new java.util.concurrent.ConcurrentHashMap<>(Map.of(
            "attack", "irons_spellbooks:fire_upgrade_orb",
            "defence", "irons_spellbooks:protection_upgrade_orb",
            "summons", "irons_spellbooks:necronomicon_spell_book",
            "mana", "irons_spellbooks:mana_upgrade_orb",
            "utility", "irons_spellbooks:wayward_compass"));

    /**
     * Keyed by group id. Only groups added through register have an entry, so built-in perks
     * always fall through to the switch in describe.
     */
    private static final Map<String, java.util.function.Function<String, MutableComponent>> DESCRIBE =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * An empty requires means no prerequisite; otherwise it is the id of a perk that must already
     * be owned. Rarity indexes the cost list given to cost.
     */
    public record Perk(String id, String group, int rarity, String requires, int stage) {}

    /** Every perk, in declaration order. */
    public static final List<Perk> ALL = new java.util.concurrent.CopyOnWriteArrayList<>(List.of(
            new Perk("power_1", "attack", 0, "", 1),
            new Perk("power_2", "attack", 1, "power_1", 2),
            new Perk("crit_1", "attack", 1, "", 1),
            new Perk("power_3", "attack", 2, "power_2", 3),
            new Perk("crit_2", "attack", 2, "crit_1", 2),
            new Perk("archpower", "attack", 3, "", 0),
            new Perk("avatar", "attack", 4, "", 0),

            new Perk("tough_1", "defence", 0, "", 1),
            new Perk("vital_1", "defence", 0, "", 1),
            new Perk("tough_2", "defence", 1, "tough_1", 2),
            new Perk("vital_2", "defence", 1, "vital_1", 2),
            new Perk("bastion", "defence", 2, "", 0),
            new Perk("counter", "defence", 3, "", 0),
            new Perk("undying", "defence", 4, "", 0),

            new Perk("bond_1", "summons", 0, "", 1),
            new Perk("bond_2", "summons", 1, "bond_1", 2),
            new Perk("legion", "summons", 2, "", 0),
            new Perk("horde", "summons", 3, "bond_2", 3),
            new Perk("summon_lord", "summons", 4, "legion", 0),

            new Perk("well_1", "mana", 0, "", 1),
            new Perk("flow_1", "mana", 0, "", 1),
            new Perk("well_2", "mana", 1, "well_1", 2),
            new Perk("focus_1", "mana", 1, "", 1),
            new Perk("cool_1", "mana", 1, "", 1),
            new Perk("drain", "mana", 2, "", 0),
            new Perk("cool_2", "mana", 2, "cool_1", 2),
            new Perk("flow_2", "mana", 3, "flow_1", 2),
            new Perk("echo", "mana", 3, "", 0),
            new Perk("infinity", "mana", 4, "echo", 0),

            new Perk("swift", "utility", 0, "", 0),
            new Perk("student", "utility", 0, "", 0),
            new Perk("luck", "utility", 1, "", 0),
            new Perk("hunter_eye", "utility", 1, "", 0),
            new Perk("fast_mastery", "utility", 2, "", 0),
            new Perk("scroll_luck", "utility", 3, "", 0),
            new Perk("cataclysm", "utility", 4, "", 0)));

    private ShopPerks() {}

    /**
     * Opens the shop to another mod's perks. A group that is already present is ignored.
     */
    public static void register(String group, String icon, List<Perk> perks,
                                java.util.function.Function<String, MutableComponent> describe) {
        // A repeated group is dropped whole, its perks and describer too, so registering twice
        // never duplicates perks.
        if (GROUPS.contains(group)) return;
        GROUPS.add(group);
        GROUP_ICONS.put(group, icon);
        DESCRIBE.put(group, describe);
        // The new perks go after the built-ins, and get returns the first id match, so a built-in
        // perk keeps its id if a group reuses it.
        ALL.addAll(perks);
    }

    private static String pct(String key) {
        return Perks.pct(Balance.d("shop." + key));
    }

    /** A perk's description, its figures read from {@code Balance}. A registered
     *  group's own describer takes precedence. */
    public static MutableComponent describe(String id) {
        Perk perk = get(id);
        // An unknown id gives a null perk and falls through to the switch, where default passes no
        // arguments.
        if (perk != null && DESCRIBE.containsKey(perk.group())) {
            return DESCRIBE.get(perk.group()).apply(id);
        }
        Object[] args = switch (id) {
            case "power_1", "power_2", "power_3", "tough_1", "tough_2",
                    "bond_1", "bond_2", "legion", "horde", "flow_1", "flow_2",
                    "focus_1", "cool_1", "cool_2", "echo", "infinity", "swift", "student" ->
                    new Object[] { pct(id) };
            case "crit_1", "crit_2" -> new Object[] { pct(id), pct("critDamage") };
            case "archpower" -> new Object[] { pct("archpower"), pct("archpowerResist") };
            case "avatar", "vital_1", "vital_2", "well_1", "well_2",
                    "drain", "luck" ->
                    new Object[] { Balance.i("shop." + id) };
            case "bastion" -> new Object[] { pct("bastionHealth"), Balance.i("shop.bastionCooldown") };
            case "counter" -> new Object[] { pct("counterChance"), pct("counterPart") };
            case "undying" -> new Object[] { Balance.i("shop.undyingHealth"),
                    Math.max(1, Balance.i("shop.undyingCooldown") / 60) };
            case "summon_lord" -> new Object[] { pct("summonLord") };
            case "hunter_eye" -> new Object[] { pct("hunterEye") };
            case "fast_mastery" -> new Object[] { pct("fastMastery") };
            case "scroll_luck" -> new Object[] { pct("scrollLuck") };
            // The value is stored as a multiplier, so only the part above one is shown: 1.25
            // passes 0.25.
            case "cataclysm" -> new Object[] { Perks.pct(Balance.d("shop.cataclysm") - 1.0) };
            default -> new Object[0];
        };
        return Component.translatable("spell_atlas.shop.perk." + id + ".desc", args);
    }

    /** Perk -> the stat its drawback takes. */
    private static final Map<String, String> DRAWBACKS = Map.of(
            "avatar", "health", "infinity", "mana", "summon_lord", "cooldown", "horde", "speed");

    /** How much a drawback perk costs; zero for the rest. */
    public static double drawback(String id) {
        return DRAWBACKS.containsKey(id) ? Balance.d("shop.drawback_" + id) : 0.0;
    }

    /** The drawback line for a perk, or null when it has none. */
    public static MutableComponent describeDrawback(String id) {
        double amount = drawback(id);
        // A drawback configured as zero or below gives no line, so callers must handle null.
        if (amount <= 0.0) return null;
        String stat = DRAWBACKS.get(id);
        return Component.translatable("spell_atlas.shop.drawback." + stat,
                        stat.equals("health") ? String.valueOf((int) Math.round(amount)) : Perks.pct(amount))
                .withStyle(net.minecraft.ChatFormatting.RED);
    }

    /**
     * A linear scan that returns the first match in ALL, or null when the id is unknown.
     */
    public static Perk get(String id) {
        for (Perk p : ALL) {
            if (p.id().equals(id)) return p;
        }
        return null;
    }

    /** Every perk of a group at one rarity, in declaration order. */
    public static List<Perk> of(int rarity, String group) {
        List<Perk> out = new ArrayList<>();
        for (Perk p : ALL) {
            if (p.rarity() == rarity && p.group().equals(group)) out.add(p);
        }
        return out;
    }

    /** The cost for a rarity, clamped into the list; zero when the list is empty. */
    public static int cost(int rarity, java.util.List<Integer> costs) {
        // Out-of-range rarities clamp to the ends. With five costs, -1 reads index 0 and 7 reads
        // index 4.
        return costs.isEmpty() ? 0
                : costs.get(Math.min(Math.max(0, rarity), costs.size() - 1));
    }

    /** Buyable when not yet owned and its prerequisite, if any, is owned. */
    public static boolean canBuy(Perk perk, java.util.Set<String> owned) {
        // A null perk is never buyable.
        return perk != null && !owned.contains(perk.id())
                && (perk.requires().isEmpty() || owned.contains(perk.requires()));
    }

    /** Slot count: the base plus bought and sigil slots, plus one for every
     *  discovery threshold reached, capped at {@code max}. */
    public static int slots(int base, int discovered, List<Integer> discoveryThresholds, int bought, int sigils, int max) {
        int n = base + bought + sigils;
        // Thresholds need not be sorted. Base 2, bought 1, sigils 0, thresholds [10, 50] and 30
        // discovered give 4, then the cap applies.
        for (int t : discoveryThresholds) if (discovered >= t) n++;
        return Math.min(max, n);
    }

    /** The discovery threshold still ahead, or -1 when they are all earned. */
    public static int nextDiscoverySlot(int discovered, List<Integer> thresholds) {
        // Returns the first unmet threshold in list order. This is the nearest one only when the
        // list is ascending.
        for (int t : thresholds) if (discovered < t) return t;
        return -1;
    }
}
