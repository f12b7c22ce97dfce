// Stand-in for Arcane Framework (dev.zendera.arcaneframework), not served by any registry: the mod-bus event on which mods register their own books with the codex.
package dev.zendera.arcaneframework.codex;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterNativeBooksEvent extends Event implements IModBusEvent {

    /** A registered book: its id, its title in the hub, and what opening it does. */
    public record NativeBook(ResourceLocation id, Component title, Runnable open) {}

    private final Map<ResourceLocation, NativeBook> books;

    RegisterNativeBooksEvent(Map<ResourceLocation, NativeBook> books) {
        this.books = books;
    }

    /** Registers a book; a second book with the same id replaces the first. */
    public void register(ResourceLocation id, Component title, Runnable open) {
        books.put(id, new NativeBook(id, title, open));
    }
}
