// Stand-in for Minecraft's text (net.minecraft.network.chat), not served by any registry: the immutable formatting of a component (colour, bold and the like, click and hover).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Every field may be unset (null), in which case the parent's value shows through. Each with*
 * method returns a new Style.
 */
public class Style {
    /**
     * Only these eight fields exist here; Minecraft's Style also holds an insertion text and a
     * font, so neither can be set, merged by applyTo or compared by equals in this stub.
     */
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);

    @Nullable
    private final TextColor color;
    @Nullable
    private final Boolean bold;
    @Nullable
    private final Boolean italic;
    @Nullable
    private final Boolean underlined;
    @Nullable
    private final Boolean strikethrough;
    @Nullable
    private final Boolean obfuscated;
    @Nullable
    private final ClickEvent clickEvent;
    @Nullable
    private final HoverEvent hoverEvent;

    private Style(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic,
                  @Nullable Boolean underlined, @Nullable Boolean strikethrough, @Nullable Boolean obfuscated,
                  @Nullable ClickEvent clickEvent, @Nullable HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    @Nullable
    public TextColor getColor() {
        return this.color;
    }

    public boolean isBold() {
        return this.bold == Boolean.TRUE;
    }

    public boolean isItalic() {
        return this.italic == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return this.underlined == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return this.strikethrough == Boolean.TRUE;
    }

    @Nullable
    public HoverEvent getHoverEvent() {
        return this.hoverEvent;
    }

    /**
     * Compares by value, so any Style with every field unset counts as empty; Minecraft's isEmpty
     * checks identity with EMPTY instead.
     */
    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    public Style withColor(@Nullable TextColor color) {
        return new Style(color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated,
                this.clickEvent, this.hoverEvent);
    }

    /** A chat colour's colour; a format or reset (or null) clears the colour. */
    public Style withColor(@Nullable ChatFormatting formatting) {
        return this.withColor(formatting != null ? TextColor.fromLegacyFormat(formatting) : null);
    }

    public Style withColor(int rgb) {
        return this.withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(@Nullable Boolean bold) {
        return new Style(this.color, bold, this.italic, this.underlined, this.strikethrough, this.obfuscated,
                this.clickEvent, this.hoverEvent);
    }

    public Style withItalic(@Nullable Boolean italic) {
        return new Style(this.color, this.bold, italic, this.underlined, this.strikethrough, this.obfuscated,
                this.clickEvent, this.hoverEvent);
    }

    public Style withUnderlined(@Nullable Boolean underlined) {
        return new Style(this.color, this.bold, this.italic, underlined, this.strikethrough, this.obfuscated,
                this.clickEvent, this.hoverEvent);
    }

    public Style withStrikethrough(@Nullable Boolean strikethrough) {
        return new Style(this.color, this.bold, this.italic, this.underlined, strikethrough, this.obfuscated,
                this.clickEvent, this.hoverEvent);
    }

    public Style withObfuscated(@Nullable Boolean obfuscated) {
        return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, obfuscated,
                this.clickEvent, this.hoverEvent);
    }

    public Style withClickEvent(@Nullable ClickEvent clickEvent) {
        return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated,
                clickEvent, this.hoverEvent);
    }

    public Style withHoverEvent(@Nullable HoverEvent hoverEvent) {
        return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated,
                this.clickEvent, hoverEvent);
    }

    /** A colour sets the colour, a format turns that format on, RESET gives EMPTY. */
    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case BOLD -> this.withBold(true);
            case ITALIC -> this.withItalic(true);
            case UNDERLINE -> this.withUnderlined(true);
            case STRIKETHROUGH -> this.withStrikethrough(true);
            case OBFUSCATED -> this.withObfuscated(true);
            case RESET -> EMPTY;
            default -> this.withColor(formatting);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting f : formats) {
            style = style.applyFormat(f);
        }
        return style;
    }

    /** This style over the given one: each field set here wins, the rest come from the other. */
    public Style applyTo(Style other) {
        if (this == EMPTY) {
            return other;
        }
        if (other == EMPTY) {
            return this;
        }
        return new Style(
                this.color != null ? this.color : other.color,
                this.bold != null ? this.bold : other.bold,
                this.italic != null ? this.italic : other.italic,
                this.underlined != null ? this.underlined : other.underlined,
                this.strikethrough != null ? this.strikethrough : other.strikethrough,
                this.obfuscated != null ? this.obfuscated : other.obfuscated,
                this.clickEvent != null ? this.clickEvent : other.clickEvent,
                this.hoverEvent != null ? this.hoverEvent : other.hoverEvent);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Style s
                && Objects.equals(this.color, s.color) && Objects.equals(this.bold, s.bold)
                && Objects.equals(this.italic, s.italic) && Objects.equals(this.underlined, s.underlined)
                && Objects.equals(this.strikethrough, s.strikethrough) && Objects.equals(this.obfuscated, s.obfuscated)
                && Objects.equals(this.clickEvent, s.clickEvent) && Objects.equals(this.hoverEvent, s.hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated,
                this.clickEvent, this.hoverEvent);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        if (this.color != null) out.append("color=").append(this.color).append(',');
        if (this.bold != null) out.append("bold=").append(this.bold).append(',');
        if (this.italic != null) out.append("italic=").append(this.italic).append(',');
        if (this.underlined != null) out.append("underlined=").append(this.underlined).append(',');
        if (this.strikethrough != null) out.append("strikethrough=").append(this.strikethrough).append(',');
        if (this.obfuscated != null) out.append("obfuscated=").append(this.obfuscated).append(',');
        if (this.clickEvent != null) out.append("clickEvent=").append(this.clickEvent).append(',');
        if (this.hoverEvent != null) out.append("hoverEvent=").append(this.hoverEvent).append(',');
        if (out.length() > 1) out.setLength(out.length() - 1);
        return out.append('}').toString();
    }
}
