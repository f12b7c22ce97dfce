package dev.zendera.spellatlas.compat.arcane;

import dev.zendera.arcaneframework.codex.RegisterNativeBooksEvent;
import dev.zendera.spellatlas.ClientAtlas;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The Spell Atlas as a native book of the Arcane Framework's codex, so its hub lists it and its
 * screen icon (client/ArcaneIcon) opens it.
 */
public final class ArcaneBooks {
    /** The atlas's book id in the codex. */
    public static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath("spell_atlas", "atlas");

    private ArcaneBooks() {}

    /**
     * Registered on both sides. Opening goes through ClientAtlas.onOpenGuide, which the client
     * sets, so the server loads no client class for it; "next" is the guide's first page.
     */
    public static void register(RegisterNativeBooksEvent event) {
        event.register(ATLAS, Component.translatable("spell_atlas.screen.title"),
                () -> ClientAtlas.onOpenGuide.accept("next"));
    }
}
