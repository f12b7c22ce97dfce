package dev.zendera.spellatlas.api;

import dev.zendera.spellatlas.Affinity;
import dev.zendera.spellatlas.AtlasData;
import dev.zendera.spellatlas.AtlasEvents;
import dev.zendera.spellatlas.AtlasSpells;
import dev.zendera.spellatlas.Balance;
import dev.zendera.spellatlas.Bestiary;
import dev.zendera.spellatlas.Duels;
import dev.zendera.spellatlas.Mastery;
import dev.zendera.spellatlas.ProgressEvents;
import dev.zendera.spellatlas.ShopEffects;
import dev.zendera.spellatlas.ShopPerks;
import dev.zendera.spellatlas.SpellAtlas;
import dev.zendera.spellatlas.TitleBonuses;
import dev.zendera.spellatlas.Titles;
import dev.zendera.spellatlas.TreePoints;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Spell Atlas API - a single facade over the atlas's progress data. Every entry point is
 * server-side; the {@link ServerPlayer} parameter scopes a call to that player's progress.
 * Spend operations report failure instead of overdrawing.
 */
public final class SpellAtlasApi {
    /** The mod id / registry namespace of the atlas. */
    public static final String MODID = "spell_atlas";

    /** The version of this API. */
    public static final int API_VERSION = 6;

    /**
     * Static facade only; never instantiated.
     */
    private SpellAtlasApi() {}

    /**
     * The returned object is the live attachment. Methods that change it write it back with
     * setData so the change is stored.
     */
    private static AtlasData data(ServerPlayer player) {
        return player.getData(SpellAtlas.DISCOVERED);
    }

    /** Beast-hunt kills of one creature (an entity type id such as {@code minecraft:zombie}). */
    public static int huntKills(ServerPlayer player, String entityTypeId) {
        // A creature with no entry reads as 0 kills.
        return data(player).hunts().getOrDefault(entityTypeId, 0);
    }

    /** Every positive beast-hunt kill count the player has, keyed by entity type id. */
    public static Map<String, Integer> huntKills(ServerPlayer player) {
        // A TreeMap returns the entries sorted by id. Zero and negative counts are left out, so a
        // missing id and a zero count look the same.
        var out = new TreeMap<String, Integer>();
        data(player).hunts().forEach((type, kills) -> {
            if (kills > 0) out.put(type, kills);
        });
        return out;
    }

    /** The server bestiary's total kills of one creature. */
    public static int serverKills(MinecraftServer server, String entityTypeId) {
        return Bestiary.get(server).kills(entityTypeId);
    }

    /** The atlas's spells. */
    public static List<AbstractSpell> atlasSpells() {
        return AtlasSpells.all();
    }

    /** Whether a spell id is part of the atlas's counted catalog. */
    public static boolean isAtlasSpell(String spellId) {
        return AtlasSpells.counts(spellId);
    }

    /** Whether the atlas runs in Iron's-only mode. */
    public static boolean ironsOnly() {
        return AtlasSpells.ironsOnly();
    }

    /** Whether a player has discovered a spell. */
    public static boolean isDiscovered(ServerPlayer player, String spellId) {
        return data(player).spells().contains(spellId);
    }

    /** The full discovered-spell set of a player. */
    public static Set<String> discovered(ServerPlayer player) {
        // Set.copyOf gives an unmodifiable snapshot, so callers cannot change the stored set
        // through it.
        return Set.copyOf(data(player).spells());
    }

    /** How many counted atlas spells the player has discovered. */
    public static int discoveredCount(ServerPlayer player) {
        // Only ids that AtlasSpells counts are tallied. Discovered ids outside the counted catalog
        // add nothing.
        return (int) data(player).spells().stream().filter(AtlasSpells::counts).count();
    }

    /** Grants discovery of a spell, optionally announcing it. */
    public static boolean discover(ServerPlayer player, String spellId, boolean announce) {
        return AtlasEvents.discover(player, spellId, announce);
    }

    /** Mastery casts so far in a spell. */
    public static int masteryCasts(ServerPlayer player, String spellId) {
        return data(player).casts(spellId);
    }

    /** Mastery rank of a spell, from the player's casts and the server's thresholds. */
    public static int masteryRank(ServerPlayer player, String spellId) {
        // The rank uses the server's thresholds, so the same cast count can map to a different
        // rank under other thresholds.
        return Mastery.rank(data(player).casts(spellId), Mastery.serverThresholds());
    }

    /** The server's mastery rank thresholds. */
    public static List<Integer> masteryThresholds() {
        return Mastery.serverThresholds();
    }

    /**
     * Grants mastery casts as if the spell had been cast {@code casts} times. Non-positive
     * counts and the NONE spell are ignored.
     */
    public static void addMastery(ServerPlayer player, String spellId, int casts) {
        // Zero or negative counts are dropped here, and so is any id that resolves to the none
        // spell. Neither reaches AtlasEvents.
        if (casts > 0 && SpellRegistry.getSpell(spellId) != SpellRegistry.none()) {
            AtlasEvents.addMastery(player, spellId, casts);
        }
    }

    /** Every discovered combat reaction. */
    public static Set<String> reactions(ServerPlayer player) {
        return Set.copyOf(data(player).reactions());
    }

    /** The player's earned titles. */
    public static List<String> titles(ServerPlayer player) {
        return List.copyOf(Titles.earned(player));
    }

    /** The title the player shows. */
    public static String shownTitle(ServerPlayer player) {
        return Titles.shown(data(player));
    }

    /**
     * Shows an earned title (or "" for none). Returns false (changing nothing) for a title the
     * player hasn't earned; "" is always allowed.
     */
    public static boolean setTitle(ServerPlayer player, String title) {
        // "" clears the shown title and skips the earned check. Any other title must already be
        // earned.
        if (!title.isEmpty() && !Titles.earned(player).contains(title)) return false;
        ProgressEvents.setTitle(player, title);
        return true;
    }

    /** The title whose modifiers the player wears. */
    public static String wornTitle(ServerPlayer player) {
        return TitleBonuses.worn(data(player));
    }

    /** The player's affinity points in a school (0 when none). */
    public static double affinity(ServerPlayer player, String schoolId) {
        return data(player).affinity().getOrDefault(schoolId, 0.0);
    }

    /** The per-school affinity cap ({@code affinity.maxPoints}). */
    public static double affinityMax() {
        return Balance.d("affinity.maxPoints");
    }

    /**
     * Adds (or with a negative amount removes) points in a school's affinity; a positive amount
     * is passed on as a gain.
     */
    public static void addAffinity(ServerPlayer player, String schoolId, double amount) {
        // Zero and negative amounts pass false as the gain flag. Only a positive amount counts as
        // a gain.
        Affinity.add(player, schoolId, amount, amount > 0.0);
    }

    /** The chosen affinity schools, padded to three with "". */
    public static List<String> chosenSchools(ServerPlayer player) {
        // Copied into a mutable list so it can be padded. The result has at least three entries;
        // more than three are kept as they are.
        List<String> out = new ArrayList<>(data(player).affinityChosen());
        while (out.size() < Affinity.SLOTS) out.add("");
        return List.copyOf(out);
    }

    /** The player's shop points. */
    public static int points(ServerPlayer player) {
        return data(player).points();
    }

    /** The all-time shop points earned. */
    public static int pointsEarned(ServerPlayer player) {
        return data(player).pointsEarned();
    }

    /** Grants shop points with the reason {@code "api"}. */
    public static void givePoints(ServerPlayer player, int points) {
        ShopEffects.award(player, points, "api");
    }

    /** Grants shop points with an explicit reason. */
    public static void givePoints(ServerPlayer player, int points, String reason) {
        ShopEffects.award(player, points, reason);
    }

    /**
     * Charges the player shop points. Returns false (spending nothing) when the balance cannot
     * cover {@code points} or the amount is negative; pair with {@link #grantPerk} to hand over
     * what was bought.
     */
    public static boolean spendPoints(ServerPlayer player, int points) {
        AtlasData data = data(player);
        // Negative amounts are rejected, otherwise addPoints(-points) would turn a spend into a
        // grant.
        if (points < 0 || data.points() < points) return false;
        data.addPoints(-points);
        // Store the changed data before syncing, so the client receives the reduced balance.
        player.setData(SpellAtlas.DISCOVERED, data);
        ShopEffects.sync(player);
        return true;
    }

    /** Tree Points - the Tree Shop's currency (see {@link TreePoints}). */
    public static int treePoints(ServerPlayer player) {
        return data(player).treePoints();
    }

    /** The all-time Tree Points earned. */
    public static int treePointsEarned(ServerPlayer player) {
        return data(player).treeEarned();
    }

    /** Grants Tree Points with a reason. */
    public static void giveTreePoints(ServerPlayer player, int points, String reason) {
        TreePoints.award(player, points, reason);
    }

    /**
     * Charges Tree Points - false (spending nothing) when the balance cannot cover
     * {@code points} or the amount is negative; pair with {@link #grantPerk}.
     */
    public static boolean spendTreePoints(ServerPlayer player, int points) {
        AtlasData data = data(player);
        // Same guard as spendPoints: a negative amount must not become a grant, and the balance is
        // never overdrawn.
        if (points < 0 || data.treePoints() < points) return false;
        data.spendTreePoints(points);
        player.setData(SpellAtlas.DISCOVERED, data);
        TreePoints.sync(player);
        return true;
    }

    /** Whether the player owns a shop perk id. */
    public static boolean ownsPerk(ServerPlayer player, String perkId) {
        return data(player).shopOwned().contains(perkId);
    }

    /** Whether the perk is currently affecting the player. */
    public static boolean wearsPerk(ServerPlayer player, String perkId) {
        return ShopEffects.wears(player, perkId);
    }

    /**
     * Hands a known perk over: adds it to the ownership set, adds {@code refundValue} (at least 0)
     * to the shop-spent total and re-applies shop effects. Returns false (changing nothing) for an
     * unknown or already-owned perk.
     */
    public static boolean grantPerk(ServerPlayer player, String perkId, int refundValue) {
        // Unknown perks are rejected before any data is touched, so a failed grant changes
        // nothing.
        if (ShopPerks.get(perkId) == null) return false;
        AtlasData data = data(player);
        // Set.add returns false for an owned perk. Nothing has been changed at this point, so
        // returning is enough.
        if (!data.shopOwned().add(perkId)) return false;
        // A negative refundValue is clamped to 0, so a grant never lowers the spent total.
        data.addShopSpent(Math.max(0, refundValue));
        player.setData(SpellAtlas.DISCOVERED, data);
        // Effects are re-applied before the sync, so the client sees the new perk's effects.
        ShopEffects.apply(player);
        ShopEffects.sync(player);
        return true;
    }

    /**
     * Registers a duel option owned by another mod (a stable id plus a translation key for its
     * label). Registrations are global.
     */
    public static void registerDuelOption(String optionId, String langKey) {
        // Registering an id again replaces its earlier translation key.
        Duels.OPTIONS.put(optionId, langKey);
    }

    /** The player's current duel opponent. */
    public static UUID duelOpponent(ServerPlayer player) {
        return Duels.opponent(player.getUUID());
    }

    /** Whether the player's current duel chose the given option id. */
    public static boolean duelOption(ServerPlayer player, String optionId) {
        return Duels.option(player.getUUID(), optionId);
    }
}
