// Stand-in for Minecraft's text (net.minecraft.network.chat), not served by any registry: a component whose style and siblings can be changed in place.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/** Every with*, set* and append method changes this component and returns it. */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) {
        return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY);
    }

    @Override
    public ComponentContents getContents() {
        return this.contents;
    }

    @Override
    public List<Component> getSiblings() {
        return this.siblings;
    }

    @Override
    public Style getStyle() {
        return this.style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(String text) {
        return this.append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> modifier) {
        return this.setStyle(modifier.apply(this.style));
    }

    /** The given style over the current one: fields it sets win, the others are kept. */
    public MutableComponent withStyle(Style style) {
        return this.setStyle(style.applyTo(this.style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return this.setStyle(this.style.applyFormats(formats));
    }

    public MutableComponent withColor(int rgb) {
        return this.setStyle(this.style.withColor(rgb));
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof MutableComponent c
                && this.contents.equals(c.contents) && this.style.equals(c.style) && this.siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.contents, this.style, this.siblings);
    }

    @Override
    public String toString() {
        // Style and siblings each get their own bracket here, as "[style=...][siblings=...]";
        // Minecraft's MutableComponent puts both inside one bracket, separated by a comma and a
        // space.
        StringBuilder out = new StringBuilder(this.contents.toString());
        if (!this.style.isEmpty()) {
            out.append("[style=").append(this.style).append(']');
        }
        if (!this.siblings.isEmpty()) {
            out.append("[siblings=").append(this.siblings).append(']');
        }
        return out.toString();
    }
}
