/*
 * Draws the equipped spell book's contents into a given rectangle and turns clicks on its rows
 * back into spells. Each render records the panel bounds and the on-screen position of every drawn
 * row, and click reuses exactly those, so click only works after at least one render. Scrolling
 * adds to a smoothed target that render clamps against the previous frame's content height. When
 * the player holds no spell container, a hint with two item icons replaces the list.
 */
package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Mastery;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's equipped spell book: a header plus a scrolling list of its spells, each row a rarity-coloured spell with its level, mastery marks, mana cost and cooldown. Costs are scaled by the configured mana and cooldown factors. */
final class BookPanel {
    /**
     * Height in pixels of one spell row; it sets the row step, the hover and click boxes, and the
     * content height.
     */
    private static final int ROW = 21;
    private static final int MANA = 0xFF6FA0F0;

    /**
     * Rebuilt on every render with each spell and the scrolled y it was drawn at, so click tests
     * against what is on screen.
     */
    private final List<Row> rows = new ArrayList<>();
    private final Smooth scroll = new Smooth();
    /**
     * Total list height from the last render, spell count times ROW; for example 5 spells give
     * 105.
     */
    private int contentH;
    private int x, y, w, h;

    /**
     * Only moves the target; render clamps it and eases the drawn offset toward it.
     */
    void scroll(int pixels) {
        scroll.target(scroll.target() + pixels);
    }

    /**
     * Draws the equipped book's spells, or a hint on getting a spell book when none is equipped.
     *
     * @return the tooltip for the spell row or item icon under the cursor, or null.
     */
    List<Component> render(GuiGraphics g, Font f, Player player, ItemIcons icons, int x, int y, int w, int h, int mouseX, int mouseY) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        // Cleared up front so the no-book branch leaves click with nothing to hit.
        rows.clear();

        ItemStack book = SpellCard.equippedBook(player);
        if (book.isEmpty() || !ISpellContainer.isSpellContainer(book)) {
            // No spell book: an explanation followed by the spell book and the inscription table.
            int cy = y + 10;
            for (FormattedCharSequence line : f.split(Component.translatable("spell_atlas.book.none"), w - 12)) {
                g.drawString(f, line, x + 6, cy, BookTheme.text(), false);
                cy += 10;
            }
            icons.draw(g, f, ItemIcons.stack("irons_spellbooks:wimpy_spell_book"), x + 6, cy + 4);
            icons.draw(g, f, ItemIcons.stack("irons_spellbooks:inscription_table"), x + 26, cy + 4);
            // Icon tooltips are offered only while the cursor is inside the panel.
            return inside(mouseX, mouseY, x, y, w, h) ? icons.tooltip(mouseX, mouseY) : null;
        }

        ISpellContainer container = ISpellContainer.get(book);
        List<SpellSlot> spells = container.getActiveSpells();

        icons.draw(g, f, book, x + 6, y + 5);
        g.drawString(f, book.getHoverName(), x + 26, y + 5, BookTheme.gold(), false);
        g.drawString(f, Component.translatable("spell_atlas.book.slots", spells.size(), container.getMaxSpellCount()), x + 26, y + 15, BookTheme.dim(), false);

        int top = y + 28;
        g.fill(x + 4, top - 3, x + w - 4, top - 2, BookTheme.line());

        // The list starts 28 pixels below the panel top and leaves 14 at the bottom for the total
        // line, so listH is h - 42; for h = 200 that is 158. click repeats this formula, so both
        // must change together.
        int listH = h - (top - y) - 14;
        // Uses contentH from the previous frame, since this frame's value is only set after the
        // loop; the clamp keeps the offset within the overflow, for example 105 - 158 means no
        // scrolling.
        scroll.clamp(contentH - listH);
        g.enableScissor(x, top, x + w, top + listH);
        // Rows start above the list top by the eased scroll offset; the scissor hides whatever
        // falls outside.
        int cy = top - scroll.update();

        int totalMana = 0;
        List<Component> tooltip = null;
        for (SpellSlot slot : spells) {
            AbstractSpell spell = slot.getSpell();
            int base = slot.getLevel();
            int level = spell.getLevelFor(base, player);
            // The spell's cost at its effective level, scaled and rounded, so a cost of 40 with
            // factor 1.25 shows 50; the same value feeds the total.
            int mana = (int) Math.round(spell.getManaCost(level) * SpellCard.manaFactor(spell));
            totalMana += mana;
            // Requiring the cursor inside the visible list too stops rows scrolled under the
            // scissor from highlighting.
            boolean hover = inside(mouseX, mouseY, x, cy, w, ROW) && inside(mouseX, mouseY, x, top, w, listH);
            if (hover)
                g.fill(x + 2, cy, x + w - 2, cy + ROW - 1, BookTheme.hover());

            GuidePanel.drawSpell(g, spell, x + 6, cy + 2, true);
            // The spell name in its rarity colour, made fully opaque.
            g.drawString(f, f.plainSubstrByWidth(spell.getDisplayName(player).getString(), w - 110), x + 26, cy + 2, 0xFF000000 | slot.spellData().getRarity().getChatFormatting().getColor(), false);

            // The book's level, or the base and the raised level when the player's level exceeds it.
            Component lvl = level > base
                    ? Component.translatable("spell_atlas.book.level_bonus", base, level)
                    : Component.translatable("spell_atlas.book.level", base);
            g.drawString(f, lvl, x + 26, cy + 11, level > base ? BookTheme.green() : BookTheme.dim(), false);

            // One small gold mark per mastery rank, stepping left from the icon's corner.
            int rank = Mastery.rank(ClientAtlas.casts(spell.getSpellId()), ClientAtlas.thresholds());
            // Each mark is 2 pixels wide, placed 3 pixels apart: rank 0 at x+19, rank 1 at x+16,
            // rank 2 at x+13.
            for (int p = 0; p < rank; p++)
                g.fill(x + 19 - p * 3, cy + 2, x + 21 - p * 3, cy + 4, BookTheme.gold());

            String manaText = mana + " " + Component.translatable("spell_atlas.book.mana").getString();
            // Right-aligned 6 pixels from the panel's right edge, as is the cooldown below it.
            g.drawString(f, manaText, x + w - 6 - f.width(manaText), cy + 2, MANA, false);

            // The effective cooldown in ticks for a spell-book cast, scaled by the configured
            // factor and rounded before formatting.
            int cooldown = (int) Math.round(MagicManager.getEffectiveSpellCooldown(spell, player, CastSource.SPELLBOOK) * SpellCard.cooldownFactor(spell));
            String cd = Utils.timeFromTicks(cooldown, 1);
            g.drawString(f, cd, x + w - 6 - f.width(cd), cy + 11, BookTheme.dim(), false);

            if (hover) {
                tooltip = List.of(spell.getDisplayName(player).withStyle(slot.spellData().getRarity().getChatFormatting()), Component.translatable("spell_atlas.screen.known_click").withStyle(ChatFormatting.GREEN));
            }
            rows.add(new Row(spell, cy));
            cy += ROW;
        }
        g.disableScissor();
        // Stored for the next frame's clamp.
        contentH = spells.size() * ROW;

        Component total = Component.translatable("spell_atlas.book.total", totalMana);
        g.drawString(f, total, x + 6, y + h - 11, MANA, false);

        // The book icon's 16-pixel square takes priority over any spell-row tooltip.
        if (inside(mouseX, mouseY, x + 6, y + 5, 16, 16))
            tooltip = icons.tooltip(mouseX, mouseY);
        return tooltip;
    }

    /**
     * Returns true after passing the first row under the cursor to open; rows hidden above or
     * below the list area cannot be clicked.
     */
    boolean click(double mouseX, double mouseY, Consumer<AbstractSpell> open) {
        int top = y + 28;
        int listH = h - 42;
        for (Row r : rows)
            if (inside(mouseX, mouseY, x, r.y, w, ROW) && inside(mouseX, mouseY, x, top, w, listH)) {
                open.accept(r.spell);
                return true;
            }
        return false;
    }

    /**
     * Half-open bounds: the right and bottom edges are outside, so adjacent rows never both match.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * A rendered spell and its top y after scrolling.
     */
    private record Row(AbstractSpell spell, int y) {
    }
}
