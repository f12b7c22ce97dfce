// Stand-in for Arcane Framework (dev.zendera.arcaneframework), not served by any registry: the codex's current theme (the night theme) and its derived colours.
package dev.zendera.arcaneframework.codex.client;

public final class GuiThemes {

    private static final CodexTheme NIGHT = new CodexTheme(
            0xFF6A5290, 0xFF4A3D6E, 0xFF151029, 0xFF0A0714,
            0xFFE6C06A, 0xFFECE3C8, 0xFF9D92B8, 0xFF3A2F58, 0xFF8FC8E8, 0xFFB8E0F5,
            0xFF2D2350, 0xFF241B40, 0xFF1E1736, 0xFFE6C06A,
            0xFF1A1430, 0xFF8F6BD0, 0xFF261D40, 0xFF0E0A1C, 0xFF5E5280,
            0xFF1A1430, 0xFF5E5280, 0xFF9A3050, 0xFFE06C6C, 0xFF0B0818, 0xFF0E0A1C,
            0xFF2A2048, 0xFF171230, 0xFF8C6A2A, 0xFF1F5A5A, 0xFF5A1E34,
            0xFF8A3A5A, 0xFF5E5280, 0xFF3E3070, 0xFF241B48, 0xFF221A3C, 0xFF15102A);

    private GuiThemes() {
    }

    public static CodexTheme current() {
        return NIGHT;
    }

    /** The colour for good values. */
    public static int good(CodexTheme theme) {
        return 0xFF86E08C;
    }

    /** The colour for bad values. */
    public static int bad(CodexTheme theme) {
        return theme.error();
    }

    /** Tones a colour to the theme: a quarter of the way toward the theme's text colour, alpha kept. */
    public static int tone(CodexTheme theme, int argb) {
        int t = theme.text();
        int r = mix(argb >> 16 & 0xFF, t >> 16 & 0xFF);
        int g = mix(argb >> 8 & 0xFF, t >> 8 & 0xFF);
        int b = mix(argb & 0xFF, t & 0xFF);
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static int mix(int from, int to) {
        return from + (to - from) / 4;
    }
}
