// Stand-in for Minecraft's text (net.minecraft.network.chat), not served by any registry: a chat text made of contents, a style and appended siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public interface Component extends Message, FormattedText {

    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** The English (current Language) text of the contents and every sibling, unformatted. */
    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    /** A mutable copy: same contents and style, and its own list of the same siblings. */
    default MutableComponent copy() {
        return new MutableComponent(this.getContents(), new ArrayList<>(this.getSiblings()), this.getStyle());
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> acceptor) {
        Optional<T> result = this.getContents().visit(acceptor);
        for (int i = 0; result.isEmpty() && i < this.getSiblings().size(); i++) {
            result = this.getSiblings().get(i).visit(acceptor);
        }
        return result;
    }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> acceptor, Style parent) {
        Style style = this.getStyle().applyTo(parent);
        Optional<T> result = this.getContents().visit(acceptor, style);
        for (int i = 0; result.isEmpty() && i < this.getSiblings().size(); i++) {
            result = this.getSiblings().get(i).visit(acceptor, style);
        }
        return result;
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    /** Arguments fill %s and %N$s; a Component argument keeps its style, others show their toString. */
    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    /** Shows the fallback rather than the key when the Language lacks the key. */
    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }
}
