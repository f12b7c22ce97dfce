package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.Mastery;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;

/**
 * The toast raised when a spell is learned or reaches a mastery rank. Two lines: the title (learned,
 * or the rank reached) and the spell's name in its rarity colour.
 */
final class SpellToast implements Toast {
    /**
     * Scaled by the player's notification time setting: a multiplier of 2 keeps the toast up for
     * 10 s.
     */
    private static final long SHOW_MS = 5000;

    private final AbstractSpell spell;
    private final int rank;   // mastery rank reached, or 0 for a fresh learn

    SpellToast(AbstractSpell spell, int rank) {
        this.spell = spell;
        this.rank = rank;
    }

    @Override
    public Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible) {
        Font font = toasts.getMinecraft().font;
        BookToast.background(g, width(), height(), 0xF01A1026,
                GuideBase.schoolColour(spell.getSchoolType()) & 0xFFFFFF, timeSinceLastVisible);

        Component title = rank == 0
                ? Component.translatable("spell_atlas.toast.title")
                : Component.translatable("spell_atlas.toast.mastery", Mastery.roman(rank));
        g.drawString(font, title, 30, 7, 0xFFE3B341, false);

        String name = font.plainSubstrByWidth(
                spell.getDisplayName(toasts.getMinecraft().player).getString(), width() - 36);
        g.drawString(font, Component.literal(name).withStyle(SpellCard.rarity(spell).getChatFormatting()),
                30, 18, 0xFFFFFFFF, false);
        g.blit(spell.getSpellIconResource(), 8, 8, 0, 0, 16, 16, 16, 16);
        return timeSinceLastVisible >= SHOW_MS * toasts.getNotificationDisplayTimeMultiplier()
                ? Visibility.HIDE : Visibility.SHOW;
    }
}
