package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.ClientAtlas;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;
import io.redspace.ironsspellbooks.util.TooltipsUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Two spells side by side, at one level that the arrows and the wheel step through: each half
 * shows its spell's name, school, mastery and stat lines, so the same stat sits on the same row
 * in both halves. A spell whose range ends before that level shows its nearest level.
 */
final class CompareCard {
    private static final int LINE = 10;

    private final AbstractSpell left;
    private final AbstractSpell right;
    /** The shared level, from the lower of the two minimum levels to the higher of the two maximums. */
    private int level;

    /** Hit boxes of the close x and the level arrows, placed during render. */
    private int buttonsY = -100, closeX, leftArrowX, rightArrowX;

    CompareCard(AbstractSpell left, AbstractSpell right) {
        this.left = left;
        this.right = right;
        this.level = low();
    }

    private int low() {
        return Math.min(left.getMinLevel(), right.getMinLevel());
    }

    private int high() {
        return Math.max(left.getMaxLevel(), right.getMaxLevel());
    }

    /** Draws both halves within the given box bounds. */
    void render(GuiGraphics g, Font font, Player player, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, BookTheme.bg(242));
        g.renderOutline(x, y, w, h, BookTheme.gold());

        // Title row: the card's name, the level stepper centred, the close x on the right.
        buttonsY = y + 4;
        g.drawString(font, Component.translatable("spell_atlas.card.compare"), x + 6, buttonsY, BookTheme.gold(), false);
        closeX = x + w - 11;
        g.drawString(font, "x", closeX + 2, buttonsY, BookTheme.dim(), false);
        String head = Component.translatable("spell_atlas.card.level_short", level).getString();
        int mid = x + w / 2;
        leftArrowX = mid - font.width(head) / 2 - 12;
        rightArrowX = mid + font.width(head) / 2 + 6;
        g.drawString(font, "<", leftArrowX, buttonsY, level > low() ? BookTheme.gold() : BookTheme.dim(), false);
        g.drawString(font, ">", rightArrowX, buttonsY, level < high() ? BookTheme.gold() : BookTheme.dim(), false);
        g.drawCenteredString(font, head, mid, buttonsY, BookTheme.gold());

        int top = y + 16;
        g.fill(x + 1, top, x + w - 1, top + 1, BookTheme.line());
        // Two halves with a 1 px rule between them. Example: w 220 gives halves of 98 px.
        int half = (w - 12 - 12) / 2;
        g.fill(mid, top + 4, mid + 1, y + h - 4, BookTheme.line());
        // Whatever does not fit the card is cut at its bottom edge; the wheel steps the level
        // instead of scrolling.
        g.enableScissor(x + 1, top + 1, x + w - 1, y + h - 1);
        side(g, font, player, left, x + 6, top + 5, half);
        side(g, font, player, right, mid + 6, top + 5, half);
        g.disableScissor();
    }

    /** One spell's half: icon, name, school, its level, mastery, then the stat rows. */
    private void side(GuiGraphics g, Font font, Player player, AbstractSpell spell, int x, int y, int w) {
        // A spell whose range ends before (or starts after) the shared level shows its nearest one.
        int lvl = Mth.clamp(level, spell.getMinLevel(), spell.getMaxLevel());
        SpellRarity rarity = SpellCard.rarity(spell);
        Integer rarityRgb = rarity.getChatFormatting().getColor();
        int schoolColour = GuideBase.schoolColour(spell.getSchoolType());

        BookFx.gemGlow(g, x + 8, y + 8, 16, schoolColour & 0xFFFFFF, Util.getMillis());
        GuideBase.drawSpell(g, spell, x, y, ClientAtlas.knows(spell.getSpellId()));
        int tx = x + 21;
        g.drawString(font, font.plainSubstrByWidth(spell.getDisplayName(player).getString(), w - 21), tx, y,
                0xFF000000 | (rarityRgb == null ? 0xFFFFFF : rarityRgb), false);
        g.drawString(font, font.plainSubstrByWidth(Names.school(spell.getSchoolType()).getString(), w - 21), tx, y + 10,
                schoolColour, false);
        y += 22;
        // The level this half shows, dimmed when it is not the shared level.
        g.drawString(font, Component.translatable("spell_atlas.card.level_short", lvl), x, y,
                lvl == level ? BookTheme.gold() : BookTheme.dim(), false);
        y += 12;
        y = SpellCard.renderMastery(g, font, spell, x, y, w) + 3;

        if (spell.obfuscateStats(player)) {
            g.drawString(font, "???", x, y, BookTheme.dim(), false);
            return;
        }
        List<String> lines = new ArrayList<>();
        // The same figures as the spell card: mana and cooldown with the perk and affinity cuts.
        lines.add(TooltipsUtils.getManaCostComponent(spell.getCastType(),
                (int) Math.round(spell.getManaCost(lvl) * SpellCard.manaFactor(spell))).getString());
        lines.add(TooltipsUtils.getCastTimeComponent(spell.getCastType(),
                Utils.timeFromTicks(spell.getEffectiveCastTime(lvl, player), 1)).getString());
        int cd = (int) Math.round(
                MagicManager.getEffectiveSpellCooldown(spell, player, CastSource.SPELLBOOK) * SpellCard.cooldownFactor(spell));
        lines.add(Component.translatable("ui.irons_spellbooks.cooldown", Utils.timeFromTicks(cd, 1)).getString());
        for (MutableComponent c : unique(spell, lvl, player)) lines.add(c.getString());
        for (int r = 0; r < lines.size(); r++) {
            // Every other row is shaded, as in the card's stat table.
            if (r % 2 == 0) g.fill(x - 2, y - 1, x + w + 2, y + LINE - 1, 0x18FFFFFF);
            g.drawString(font, font.plainSubstrByWidth(lines.get(r).strip(), w), x, y, BookTheme.text(), false);
            y += LINE;
        }
    }

    /** The spell's own stat lines for a level, empty when it throws. */
    private static List<MutableComponent> unique(AbstractSpell spell, int level, Player player) {
        try {
            return spell.getUniqueInfo(level, player);
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /** Routes a click on the card: the arrows step the level; {@code true} when the close x was hit. */
    boolean click(double mx, double my) {
        // The same 11 px band as the spell card's header buttons.
        if (my < buttonsY - 2 || my >= buttonsY + 9) return false;
        if (mx >= closeX && mx < closeX + 10) return true;
        // Each arrow box runs from 2 px left of the glyph and is 9 px wide.
        if (mx >= leftArrowX - 2 && mx < leftArrowX + 7) step(-1);
        else if (mx >= rightArrowX - 2 && mx < rightArrowX + 7) step(1);
        return false;
    }

    /** Moves the shared level, clamped to the range the two spells span together. */
    void step(int delta) {
        level = Mth.clamp(level + delta, low(), high());
    }
}
