// Stand-in for Minecraft's ChatFormatting (net.minecraft), not served by any registry: the 16 chat colours and the text formats, with their codes.
package net.minecraft;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_BLUE('1', 0x0000AA),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', true),
    BOLD('l', true),
    STRIKETHROUGH('m', true),
    UNDERLINE('n', true),
    ITALIC('o', true),
    RESET('r', false);

    private static final Map<String, ChatFormatting> BY_NAME = new HashMap<>();

    static {
        for (ChatFormatting f : values()) {
            BY_NAME.put(cleanName(f.name()), f);
        }
    }

    private final boolean isFormat;
    @Nullable
    private final Integer color;
    private final String toString;

    ChatFormatting(char code, int color) {
        this(code, false, color);
    }

    ChatFormatting(char code, boolean isFormat) {
        this(code, isFormat, null);
    }

    ChatFormatting(char code, boolean isFormat, @Nullable Integer color) {
        this.isFormat = isFormat;
        this.color = color;
        this.toString = "\u00a7" + code;
    }

    private static String cleanName(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
    }

    /** Bold, italic, underline, strikethrough and obfuscated are formats; colours and reset are not. */
    public boolean isFormat() {
        return this.isFormat;
    }

    public boolean isColor() {
        return !this.isFormat && this != RESET;
    }

    /** The RGB value of a colour, or null for a format or reset. */
    @Nullable
    public Integer getColor() {
        return this.color;
    }

    /** The lower-case name, e.g. "dark_gray". */
    public String getName() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    /** The section sign and the code, e.g. "§6" for GOLD. */
    @Override
    public String toString() {
        return this.toString;
    }

    /** The formatting of that name (case and non-letters ignored), or null for an unknown name. */
    @Nullable
    public static ChatFormatting getByName(@Nullable String name) {
        return name == null ? null : BY_NAME.get(cleanName(name));
    }
}
