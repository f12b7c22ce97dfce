/*
 * Chooses the colours the book screens draw with and serves them through static accessors. refresh
 * picks a style and an effects level, taking a system property first, then the loaded client
 * config, and otherwise defaulting to the night style and full effects. The classic style uses a
 * fixed palette, while the night style builds one from the current Codex theme through a one-entry
 * cache. Until refresh is called, the fixed night palette and full effects are in force.
 */
package dev.zendera.spellatlas.client;

import dev.zendera.arcaneframework.codex.client.CodexTheme;
import dev.zendera.arcaneframework.codex.client.GuiThemes;
import dev.zendera.spellatlas.ClientConfig;

import java.util.Locale;

/**
 * The colours of the book screens: either the fixed classic palette or one derived from the current Codex theme, chosen by the
 * book style setting.
 */
public final class BookTheme {
    private BookTheme() {
    }

    /** The set of colours the book screens draw with. */
    public record Palette(ClientConfig.BookStyle style, int text, int dim, int gold, int line, int selected, int hover, int slot, int empty, int head, int box, int inset, int frame, int bgRgb, int green, int red) {
    }

    /**
     * Every colour is opaque except bgRgb, which carries no alpha because bg adds it.
     */
    public static final Palette CLASSIC = new Palette(ClientConfig.BookStyle.CLASSIC,
            0xFFE8E0F0, 0xFF9C8FB0, 0xFFE3B341, 0xFF6B4E8F,
            0xFF3D2A55, 0xFF30213F, 0xFF261A36, 0xFF6B5A80,
            0xFFD9B26A, 0xFF221730, 0xFF120C1A, 0xFF5B3F85, 0x00140E1E,
            0xFF7FD67F, 0xFFE06C6C);

    public static final Palette NIGHT = new Palette(ClientConfig.BookStyle.NIGHT,
            0xFFECE3C8, 0xFF9D92B8, 0xFFE6C06A, 0xFF4A3D6E,
            0xFF2D2350, 0xFF241B40, 0xFF261D40, 0xFF5E5280,
            0xFFE0BD6A, 0xFF1E1736, 0xFF0E0A1C, 0xFF6A5290, 0x00100C20,
            0xFF86E08C, 0xFFE06C6C);

    /** The last theme a palette was derived from, and that palette, so it is only rebuilt when the theme changes. */
    private static CodexTheme lastTheme;
    private static Palette lastPalette;

    /**
     * The cache compares themes by identity, so a refresh that sees the same theme object reuses
     * the palette, while a new object rebuilds it even if its colours are equal. Derived palettes
     * are labelled NIGHT, so night and tone treat them as night. The head colour reuses the title
     * colour, as gold does.
     */
    public static synchronized Palette fromTheme(CodexTheme t) {
        if (t == lastTheme && lastPalette != null) return lastPalette;
        lastPalette = new Palette(ClientConfig.BookStyle.NIGHT,
                t.text(), t.muted(), t.title(), t.frameInner(),
                t.rowSelected(), t.rowHover(), t.slotBg(), t.dim(),
                t.title(), t.calloutBg(), t.well(), t.frame(), t.bg2() & 0xFFFFFF,
                GuiThemes.good(t),
                GuiThemes.bad(t));
        lastTheme = t;
        return lastPalette;
    }

    /**
     * Volatile, so a palette or effects level set by refresh on one thread is seen by readers on
     * any other.
     */
    private static volatile Palette current = NIGHT;
    private static volatile ClientConfig.BookEffects effects = ClientConfig.BookEffects.FULL;

    /**
     * A property such as spell_atlas.bookStyle=classic is upper-cased to CLASSIC; an unknown name
     * is ignored and leaves the default. When the property is set, the config is not consulted at
     * all.
     */
    public static void refresh() {
        var style = ClientConfig.BookStyle.NIGHT;
        var forced = System.getProperty("spell_atlas.bookStyle", "");
        if (!forced.isEmpty()) {
            try {
                style = ClientConfig.BookStyle.valueOf(forced.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
            }
        } else if (ClientConfig.SPEC.isLoaded()) style = ClientConfig.BOOK_STYLE.get();

        // Any style other than CLASSIC takes the theme-derived palette.
        current = style == ClientConfig.BookStyle.CLASSIC
                ? CLASSIC
                : fromTheme(GuiThemes.current());
        var fx = ClientConfig.BookEffects.FULL;
        var forcedFx = System.getProperty("spell_atlas.bookFx", "");
        if (!forcedFx.isEmpty()) {
            try {
                fx = ClientConfig.BookEffects.valueOf(forcedFx.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
            }
        } else if (ClientConfig.SPEC.isLoaded()) fx = ClientConfig.BOOK_EFFECTS.get();
        effects = fx;
    }

    /**
     * In the night style, passes the colour through the current Codex theme's toning; otherwise returns it unchanged.
     */
    public static int tone(int argb) {
        // Looks up the current Codex theme on every call rather than the one the palette was built
        // from.
        return current.style() == ClientConfig.BookStyle.NIGHT
                ? GuiThemes.tone(
                GuiThemes.current(), argb)
                : argb;
    }

    public static ClientConfig.BookEffects effects() {
        return effects;
    }

    public static Palette palette() {
        return current;
    }

    /**
     * Also true for palettes derived from a Codex theme.
     */
    public static boolean night() {
        return current.style() == ClientConfig.BookStyle.NIGHT;
    }

    /**
     * This and the colour accessors below read the palette chosen by the last refresh.
     */
    public static int text() {
        return current.text();
    }

    public static int dim() {
        return current.dim();
    }

    public static int gold() {
        return current.gold();
    }

    public static int line() {
        return current.line();
    }

    public static int selected() {
        return current.selected();
    }

    public static int hover() {
        return current.hover();
    }

    public static int slot() {
        return current.slot();
    }

    public static int empty() {
        return current.empty();
    }

    public static int head() {
        return current.head();
    }

    public static int box() {
        return current.box();
    }

    public static int inset() {
        return current.inset();
    }

    public static int frame() {
        return current.frame();
    }

    public static int green() {
        return current.green();
    }

    public static int red() {
        return current.red();
    }

    /**
     * Puts alpha in the top byte over the palette's background RGB; alpha should be 0 to 255, so
     * bg(0xC0) in classic gives 0xC0140E1E.
     */
    public static int bg(int alpha) {
        return (alpha << 24) | current.bgRgb();
    }
}
