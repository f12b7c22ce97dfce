// Stand-in for Arcane Framework (dev.zendera.arcaneframework), not served by any registry: the codex hub, holding the books mods register.
package dev.zendera.arcaneframework.codex;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import dev.zendera.arcaneframework.codex.client.CodexHubScreen;

public final class CodexHub {

    private static Map<ResourceLocation, RegisterNativeBooksEvent.NativeBook> books;

    private CodexHub() {
    }

    /** The native books, collected once by posting RegisterNativeBooksEvent on every mod's bus. */
    public static synchronized Collection<RegisterNativeBooksEvent.NativeBook> books() {
        if (books == null) {
            Map<ResourceLocation, RegisterNativeBooksEvent.NativeBook> found = new LinkedHashMap<>();
            RegisterNativeBooksEvent event = new RegisterNativeBooksEvent(found);
            ModList.get().forEachModContainer((id, container) -> {
                if (container.getEventBus() != null) container.getEventBus().post(event);
            });
            books = found;
        }
        return books.values();
    }

    /** Opens the hub screen, which lists the books. */
    public static void openHub() {
        Minecraft.getInstance().setScreen(new CodexHubScreen());
    }
}
