// Stand-in for Minecraft's text (net.minecraft.network.chat), not served by any registry: an RGB text colour, named when it is one of the 16 chat colours.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public final class TextColor {
    private static final Map<ChatFormatting, TextColor> LEGACY = new EnumMap<>(ChatFormatting.class);

    static {
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.isColor()) {
                LEGACY.put(f, new TextColor(f.getColor(), f.getName()));
            }
        }
    }

    private final int value;
    @Nullable
    private final String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    /** The colour's RGB value, with no alpha byte. */
    public int getValue() {
        return this.value;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    /** The colour of a chat colour; null for a format or reset. */
    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return LEGACY.get(formatting);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TextColor c && this.value == c.value && java.util.Objects.equals(this.name, c.name);
    }

    @Override
    public int hashCode() {
        return 31 * this.value + (this.name != null ? this.name.hashCode() : 0);
    }

    /** The chat colour's name, or "#RRGGBB". */
    @Override
    public String toString() {
        return this.name != null ? this.name : String.format(Locale.ROOT, "#%06X", this.value);
    }
}
