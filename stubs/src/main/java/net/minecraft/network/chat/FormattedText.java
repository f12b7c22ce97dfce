// Stand-in for Minecraft's text (net.minecraft.network.chat), not served by any registry: a piece of text that can be walked as plain or styled strings.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {

    /** Hands each plain string to the consumer in order; stops at the first non-empty result. */
    <T> Optional<T> visit(ContentConsumer<T> acceptor);

    /** Hands each string with its resolved style (the given style beneath the text's own). */
    <T> Optional<T> visit(StyledContentConsumer<T> acceptor, Style style);

    /** All strings joined, with no formatting. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        this.visit(text -> {
            out.append(text);
            return Optional.empty();
        });
        return out.toString();
    }

    static FormattedText of(String text) {
        return of(text, Style.EMPTY);
    }

    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> acceptor) {
                return acceptor.accept(text);
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> acceptor, Style parent) {
                return acceptor.accept(style.applyTo(parent), text);
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    @FunctionalInterface
    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
