package dev.zendera.spellatlas.api;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Mastery;
import dev.zendera.spellatlas.client.AtlasScreen;
import dev.zendera.spellatlas.client.ManaHud;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Public client-side API for other mods.
 *
 * <p>Everything reads the locally synced atlas state via {@link ClientAtlas}. To change state, go
 * through {@link SpellAtlasApi} on the server.
 */
public final class SpellAtlasClientApi {
    private SpellAtlasClientApi() {
    }

    // --- Spells & discovery ---

    /** {@code true} if {@code spellId} is in the local player's synced atlas. */
    public static boolean isDiscovered(String spellId) {
        return ClientAtlas.knows(spellId);
    }

    /** Number of atlas spells the local player has discovered. */
    public static int discoveredCount() {
        return ClientAtlas.discoveredCount();
    }

    // --- Mastery ---

    /** Spell-mastery casts for {@code spellId}, as last synced. */
    public static int masteryCasts(String spellId) {
        return ClientAtlas.casts(spellId);
    }

    /** Mastery rank for {@code spellId} under the synced thresholds. */
    public static int masteryRank(String spellId) {
        // The rank comes from synced casts and thresholds, so it can lag the server until the next
        // sync.
        return Mastery.rank(ClientAtlas.casts(spellId), ClientAtlas.thresholds());
    }

    /** The mastery tier thresholds, as synced from the server. */
    public static List<Integer> masteryThresholds() {
        return ClientAtlas.thresholds();
    }

    // --- Affinity / loadout ---

    /** Accumulated affinity for {@code schoolId}, or 0. */
    public static double affinity(String schoolId) {
        // A school missing from the synced map reads as 0.0.
        return ClientAtlas.affinity().points().getOrDefault(schoolId, 0.0);
    }

    /** The chosen loadout schools. */
    public static List<String> chosenSchools() {
        return ClientAtlas.affinity().chosen();
    }

    // --- Reactions ---

    /** {@code true} if the local player has discovered reaction combo {@code reactionId}. */
    public static boolean knowsReaction(String reactionId) {
        return ClientAtlas.knowsReaction(reactionId);
    }

    // --- Shop & skill points ---

    /** The local player's current skill points. */
    public static int points() {
        return ClientAtlas.shop().points();
    }

    /** The local player's current skill-tree points. */
    public static int treePoints() {
        return ClientAtlas.tree().points();
    }

    // --- Spell of the Day ---

    /** The id of the spell of the day. */
    public static String spellOfTheDay() {
        return ClientAtlas.dailySpell();
    }

    /** The spell of the day's multiplier. */
    public static int spellOfTheDayMultiplier() {
        return ClientAtlas.dailyMultiplier();
    }

    /** {@code true} if the local player wears the shop perk {@code perkId}: it is equipped within
     * the available slots and the synced rules allow shop effects. */
    public static boolean wearsPerk(String perkId) {
        AtlasPayloads.ShopState shop = ClientAtlas.shop();
        // indexOf gives -1 when the perk is not equipped, and the i >= 0 check below catches that.
        int i = shop.equipped().indexOf(perkId);
        // Only the first slots() entries count as worn. With 2 slots, a perk at index 2 is
        // equipped but not worn.
        return ClientAtlas.rules().shop() && i >= 0 && i < shop.slots();
    }

    /** {@code true} if the local player owns perk {@code perkId}. */
    public static boolean ownsPerk(String perkId) {
        return ClientAtlas.shop().owned().contains(perkId);
    }

    // --- Titles ---

    /** The local player's shown title ("" when titles are off). */
    public static String shownTitle() {
        // When titles are off, the chosen title is hidden rather than cleared.
        return ClientAtlas.titles().enabled() ? ClientAtlas.titles().chosen() : "";
    }

    /** The Y of the mana-orb row for {@code guiHeight}, or -1 when there is none. */
    public static int manaOrbsY(int guiHeight) {
        int y = ManaHud.rowY(guiHeight);
        // rowY uses Integer.MIN_VALUE to mean no row, and this API turns that into -1.
        return y == Integer.MIN_VALUE ? -1 : y;
    }

    // --- Atlas screens ---

    /** Opens the atlas screen. */
    public static void openAtlas() {
        // The screen is opened with a null parent.
        Minecraft.getInstance().setScreen(new AtlasScreen(null));
    }

    /** Opens the atlas directly on guide page {@code pageId}. */
    public static void openGuide(String pageId) {
        Minecraft.getInstance().setScreen(AtlasScreen.guide(pageId));
    }
}
