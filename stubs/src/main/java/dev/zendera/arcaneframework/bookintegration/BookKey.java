// Stand-in for Arcane Framework (dev.zendera.arcaneframework), not served by any registry: names a book the codex knows: a native book by its id.
package dev.zendera.arcaneframework.bookintegration;

import net.minecraft.resources.ResourceLocation;

public record BookKey(String kind, ResourceLocation id) {

    /** A book a mod registered with the codex itself (RegisterNativeBooksEvent). */
    public static BookKey nativeBook(ResourceLocation id) {
        return new BookKey("native", id);
    }
}
