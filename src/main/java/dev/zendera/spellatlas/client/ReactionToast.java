/*
 * Shows a reaction notification in the toast queue and hides it once its display time has passed.
 * That time is scaled by the game's notification time multiplier.
 */
package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.AtlasPayloads;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;

/**
 * The toast shown for a reaction: a header, the reaction's name tinted in
 * its colour, and its icon.
 */
final class ReactionToast implements Toast {

    /**
     * Base lifetime in milliseconds; a multiplier of 2 keeps the toast for 10000 ms.
     */
    private static final long SHOW_MS = 5000L;

    /** The reaction shown, captured when the toast is created. */
    private final AtlasPayloads.ReactionView reaction;

    ReactionToast(AtlasPayloads.ReactionView reaction) {
        this.reaction = reaction;
    }

    @Override
    public Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible) {
        Font font = toasts.getMinecraft().font;
        BookToast.background(g, width(), height(), 0xF01A1026, reaction.color(), timeSinceLastVisible);
        g.drawString(font, Component.translatable("spell_atlas.toast.reaction"), 30, 7, BookTheme.gold(), false);

        // Cut to the toast width minus the 30-pixel text start and a small right margin, so long
        // names don't overflow.
        String name = font.plainSubstrByWidth(ReactionText.name(reaction).getString(), width() - 36);
        // Forces full alpha onto the reaction colour, so the name is opaque whatever the colour's
        // top byte holds.
        g.drawString(font, name, 30, 18, 0xFF000000 | reaction.color(), false);

        g.renderItem(ItemIcons.stack(reaction.icon()), 8, 8);

        // Compares time since the toast became visible against the scaled lifetime.
        return timeSinceLastVisible >= SHOW_MS * toasts.getNotificationDisplayTimeMultiplier()
                ? Visibility.HIDE : Visibility.SHOW;
    }
}
