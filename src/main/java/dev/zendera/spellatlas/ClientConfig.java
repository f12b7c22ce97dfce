/*
 * Declares the client's personal options on one NeoForge ModConfigSpec builder and builds the
 * finished spec from it. The accessor helpers answer true while that spec is not yet loaded.
 * Separately, keeps a set of tip ids the player has already seen. That set is loaded lazily from a
 * JSON array in the game folder the first time any tip method asks for it. It is written back
 * whole whenever it changes.
 */
package dev.zendera.spellatlas;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Personal client options. */
public final class ClientConfig {

    /**
     * Static initializers run in textual order, so every define on this builder must come before
     * the BUILDER.build() call that produces SPEC.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue TIPS = BUILDER
            .comment("Show a short tip in chat the first time you meet a part of Iron's Spells (scrolls, spellbooks, inks...).",
                    "The tips already seen are kept in spellatlas/seen_tips.json in the game folder; /spellatlastips reset shows them again.")
            .define("beginnerTips", true);

    /** Where the mastery panel appears. */
    public enum HudPosition { ABOVE_HOTBAR, TOP_CENTER, TOP_LEFT, TOP_RIGHT }

    public static final ModConfigSpec.BooleanValue MASTERY_HUD = BUILDER
            .comment("After each cast, show the spell's progress towards the next mastery rank for a few seconds.")
            .define("masteryHud", true);

    public static final ModConfigSpec.EnumValue<HudPosition> MASTERY_HUD_POSITION = BUILDER
            .comment("Where that panel appears.")
            .defineEnum("masteryHudPosition", HudPosition.ABOVE_HOTBAR);

    /** The mana HUD modes: hidden, automatic, always on the hunger row, always above it. */
    public enum ManaBarMode { OFF, AUTO, HUNGER_ROW, ABOVE_HUNGER }

    public static final ModConfigSpec.EnumValue<ManaBarMode> MANA_BAR = BUILDER
            .comment("A row of mana orbs next to the hearts, sized like the vanilla bars, in place of Iron's own mana bar.",
                    "AUTO: above the hunger bar while it shows, in its place when a mod or pack hides it.",
                    "HUNGER_ROW / ABOVE_HUNGER: always there. OFF: no orbs, Iron's bar comes back.")
            .defineEnum("manaBar", ManaBarMode.AUTO);

    /**
     * Horizontal offset from -2000 to 2000 GUI pixels, defaulting to 0; MANA_BAR_Y below uses the
     * same range for the vertical offset.
     */
    public static final ModConfigSpec.IntValue MANA_BAR_X = BUILDER
            .comment("Moves the mana orbs sideways, in GUI pixels (negative = left).")
            .defineInRange("manaBarOffsetX", 0, -2000, 2000);

    public static final ModConfigSpec.IntValue MANA_BAR_Y = BUILDER
            .comment("Moves the mana orbs up or down, in GUI pixels (negative = up).")
            .defineInRange("manaBarOffsetY", 0, -2000, 2000);

    public static final ModConfigSpec.BooleanValue MANA_AUTO_HIDE = BUILDER
            .comment("Fade the mana orbs out a few seconds after your mana is full, and bring them back when it changes.",
                    "Handy in packs with a crowded HUD.")
            .define("manaBarAutoHide", false);

    public static final ModConfigSpec.BooleanValue MANA_NUMBERS = BUILDER
            .comment("Show the mana value above the orbs.")
            .define("manaNumbers", false);

    public static final ModConfigSpec.BooleanValue HUD_PERCENT = BUILDER
            .comment("Show health and mana in percent beside the hearts and the mana orbs.")
            .define("hudPercent", true);

    /**
     * Default 32 blocks, limited to 8 through 512.
     */
    public static final ModConfigSpec.IntValue DUEL_RANGE = BUILDER
            .comment("Search range of the duel window in the inventory (blocks).")
            .defineInRange("duelSearchRange", 32, 8, 512);

    public static final ModConfigSpec.BooleanValue SPELLBOOK_SLOT = BUILDER
            .comment("Show the spellbook slot above the shield slot of the survival inventory.",
                    "Turned off, the book stays in its Curios slot (the Curios button of the inventory opens it).")
            .define("inventorySpellbookSlot", true);

    public static final ModConfigSpec.BooleanValue BACK_SLOT = BUILDER
            .comment("With a backpack mod: show its Curios back slot in the survival inventory, above the spellbook slot.",
                    "Turned off, the backpack stays in its Curios slot.")
            .define("inventoryBackSlot", true);

    public static final ModConfigSpec.BooleanValue TABLE_TABS = BUILDER
            .comment("Tabs above the inventory for Iron's tables within reach (switch them off with the button next to them).")
            .define("tableTabs", true);

    public static final ModConfigSpec.BooleanValue DUEL_BUTTON = BUILDER
            .comment("Show the duel button (the sword) in the inventory. Hidden, /duel <player> still works.")
            .define("inventoryDuelButton", true);

    public static final ModConfigSpec.BooleanValue TABLE_BUTTON = BUILDER
            .comment("Show the button of the survival inventory that turns the table tabs on and off.",
                    "Hidden, the tabs follow the tableTabs option.")
            .define("inventoryTableButton", true);

    public static final ModConfigSpec.BooleanValue INVENTORY_COLLAPSED = BUILDER
            .comment("The magic panel beside the inventory is folded to mana and the spell of the day (click its arrow).")
            .define("inventoryPanelCollapsed", true);

    public static final ModConfigSpec.BooleanValue INVENTORY_STATS = BUILDER
            .comment("Show the magic status panel (mana, stats and the spell of the day) above the player inventory. Off by default.")
            .define("inventoryStats", false);

    public static final ModConfigSpec.BooleanValue INVENTORY_SCHOOLS = BUILDER
            .comment("Show each school's power in a panel under the player inventory. Off by default.")
            .define("inventorySchools", false);

    public static final ModConfigSpec.BooleanValue VIGNETTE = BUILDER
            .comment("Tint the screen's edges for big moments (a mastery rank, a defeated nemesis).")
            .define("screenVignette", true);

    public static final ModConfigSpec.BooleanValue CAST_CIRCLES = BUILDER
            .comment("Show a magic circle under casters' feet.")
            .define("castCircles", true);

    /** The look of the atlas. */
    public enum BookStyle { NIGHT, CLASSIC }

    public static final ModConfigSpec.BooleanValue HIDE_BUILDS = BUILDER
            .comment("Hide the Builds tab of the atlas and every build page (also from the quick search).",
                    "Handy in packs that bring their own builds or none at all. Nothing changes on the server.")
            .define("hideBuilds", false);

    public static final ModConfigSpec.EnumValue<BookStyle> BOOK_STYLE = BUILDER
            .comment("The look of the atlas. NIGHT: the Night Grimoire (default). CLASSIC: the look of version 1.93.0.",
                    "Applies at once when changed in the atlas's Settings tab.")
            .defineEnum("bookStyle", BookStyle.NIGHT);

    /** Visual effects level of the atlas. */
    public enum BookEffects { FULL, REDUCED, OFF }

    public static final ModConfigSpec.EnumValue<BookEffects> BOOK_EFFECTS = BUILDER
            .comment("Visual effects of the atlas (the Classic look has none).",
                    "FULL: open animation, page turns, glow, rune rings, sparks, shimmer. REDUCED: page turns and glow only. OFF: a still book.")
            .defineEnum("bookEffects", BookEffects.FULL);

    /**
     * Must stay after every option above: an option defined after this call is not part of SPEC.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private ClientConfig() {}

    /** Safe reads: true until the config is loaded. */
    public static boolean spellbookSlot() {
        // Before the config is loaded this returns true whatever the file says, so the slot shows
        // during early startup. The three helpers below follow the same rule.
        return !SPEC.isLoaded() || SPELLBOOK_SLOT.get();
    }

    public static boolean duelButton() {
        return !SPEC.isLoaded() || DUEL_BUTTON.get();
    }

    public static boolean tableButton() {
        return !SPEC.isLoaded() || TABLE_BUTTON.get();
    }

    public static boolean backSlot() {
        return !SPEC.isLoaded() || BACK_SLOT.get();
    }

    /**
     * Null until the first seenTips call loads it. Insertion order is kept, so the file lists tips
     * in the order they were first seen.
     */
    private static Set<String> seen;

    private static Path seenFile() {
        return FMLPaths.GAMEDIR.get().resolve("spellatlas").resolve("seen_tips.json");
    }

    /**
     * Assigns the empty set before reading, so a failed read still leaves a usable set and the
     * file is not retried. A failure partway through, such as a non-string element after some
     * valid ones, keeps the ids added before it. A root that is not an array throws and is caught,
     * giving an empty set.
     */
    private static Set<String> seenTips() {
        if (seen == null) {
            seen = new LinkedHashSet<>();
            try {
                if (Files.exists(seenFile())) {
                    JsonParser.parseString(
                            Files.readString(seenFile(), StandardCharsets.UTF_8))
                            .getAsJsonArray().forEach(e -> seen.add(e.getAsString()));
                }
            } catch (IOException | RuntimeException e) {
                // A broken file just means the tips start from scratch.
            }
        }
        return seen;
    }

    private static void saveSeen() {
        JsonArray array = new JsonArray();
        // Writes the whole set each time instead of appending, so the file always matches memory
        // after a successful save.
        seenTips().forEach(array::add);
        try {
            // Creates the spellatlas folder first, so the first save works on a fresh game folder.
            // If the write fails, the in-memory set still holds the tip for this session.
            Files.createDirectories(seenFile().getParent());
            Files.writeString(seenFile(), array.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // Losing the seen list only repeats a tip.
        }
    }

    public static boolean seen(String tip) {
        return seenTips().contains(tip);
    }

    public static void markSeen(String tip) {
        // Set.add returns false for an id that is already present, so marking a seen tip again
        // skips the file write.
        if (seenTips().add(tip)) {
            saveSeen();
        }
    }

    public static void resetTips() {
        // Clears the in-memory set, then saves it, so the file becomes an empty array and every
        // tip shows again.
        seenTips().clear();
        saveSeen();
    }
}
