// Stand-in for Minecraft's text (net.minecraft.network.chat), not served by any registry: what a component shows by itself (literal text, a translation), apart from its style and siblings.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {

    <T> Optional<T> visit(FormattedText.ContentConsumer<T> acceptor);

    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> acceptor, Style style);
}
