package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.zendera.spellatlas.Affinity;
import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.AtlasSpells;
import dev.zendera.spellatlas.Balance;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Mastery;
import dev.zendera.spellatlas.Perks;
import dev.zendera.spellatlas.Study;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.capabilities.magic.MagicManager;
import io.redspace.ironsspellbooks.util.TooltipsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/** The zoomed-in card: gemstone, name, stat table for the chosen level. */
public final class SpellCard {
    private static final int LINE = 10;
    private final AbstractSpell spell;
    private final int schoolColour;
    /** You already *own* this spell at this level (0 = not in your book). */
    private final int bookLevel;
    private int level;
    /** Where the < > arrows were drawn, for hit-testing. */
    private int arrowY = -100;
    private int leftArrowX, rightArrowX;

    /** Hit boxes for the star / close-X in the spell box, drawn during render. */
    private int buttonsY, closeX, starX;
    /** Hit box for the compare button. */
    private int compareX, compareW;

    // Perks: one row per rank earned; columns are the available perks (power, thrift,
    // haste), the one taken on that rank bright. Hit boxes are rebuilt during render.
    private static final ResourceLocation[] PERK_ICONS = {
            ResourceLocation.fromNamespaceAndPath("spell_atlas", "perk_power"),
            ResourceLocation.fromNamespaceAndPath("spell_atlas", "perk_thrift"),
            ResourceLocation.fromNamespaceAndPath("spell_atlas", "perk_haste")
    };
    private static final String[] PERK_KEYS = {"power", "thrift", "haste"};
    private record PerkButton(int rank, char perk, int x, int y, int w) {
    }
    private final List<PerkButton> perkButtons = new ArrayList<>();

    // The card body is its own viewport: guides and long stat lists scroll inside
    // it instead of overflowing off the bottom.
    private int scroll, contentH, viewH, bodyTop;

    /** Splits a stat line into its leading value and the label after it. */
    private static final Pattern VALUE =
            Pattern.compile("^\\s*([x×]?[-+]?[\\d.,]+[%sx]?)\\s+(.*)$");

    /** Study button hit box, drawn by the perks section, and how much it would
     *  grant right now. */
    private int studyX = -100, studyY = -100, studyW;
    private Study.Found studyScroll;
    private int studyGain;

    SpellCard(final AbstractSpell spell, final int schoolColour, final Player player) {
        this.spell = spell;
        this.schoolColour = schoolColour;
        this.bookLevel = bookLevel(player, spell);
        // Clamped because a book level outside the spell's current range would otherwise become
        // the chosen level.
        this.level = Mth.clamp(
                this.bookLevel > 0 ? this.bookLevel : spell.getMinLevel(),
                spell.getMinLevel(), spell.getMaxLevel());
    }

    /** The page action a card click asks for. */
    enum Action { NONE, LEVEL, FAVOURITE, COMPARE, CLOSE, PERK, STUDY }

    AbstractSpell spell() {
        return this.spell;
    }

    /** Rarity at the spell's minimum level, clamped to a valid value. */
    static SpellRarity rarity(final AbstractSpell spell) {
        // The rarity value indexes values() directly, so it is clamped to avoid an out-of-range
        // index.
        return SpellRarity.values()[Mth.clamp(AtlasSpells.rarity(spell, spell.getMinLevel()).getValue(),
                0, SpellRarity.values().length - 1)];
    }

    static String modName(final AbstractSpell spell) {
        final String ns = spell.getSpellResource().getNamespace();
        // Falls back to the raw namespace when no loaded mod has that id.
        return ModList.get().getModContainerById(ns)
                .map(m -> m.getModInfo().getDisplayName()).orElse(ns);
    }

    /** Your equipped spellbook, or empty when there is none or the lookup fails. */
    static ItemStack equippedBook(final Player player) {
        try {
            final ItemStack book = Utils.getPlayerSpellbookStack(player);
            return book == null ? ItemStack.EMPTY : book;
        } catch (RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }

    /** This spell's level in your active spellbook container, 0 if absent. */
    static int bookLevel(final Player player, final AbstractSpell spell) {
        final ItemStack book = equippedBook(player);
        if (book.isEmpty() || !ISpellContainer.isSpellContainer(book)) return 0;
        for (final SpellSlot slot : ISpellContainer.get(book).getActiveSpells())
            if (slot.getSpell() == spell) return slot.getLevel();
        return 0;
    }

    /** The spell's own stat lines for a level, empty when it throws. */
    private static List<MutableComponent> unique(final AbstractSpell spell, final int level, final Player player) {
        try {
            return spell.getUniqueInfo(level, player);
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /**
     * Extra lines appended to every spell's card. Return null to stay silent.
     */
    public static final List<Function<AbstractSpell, Component>> NOTES = new CopyOnWriteArrayList<>();

    static final int NOTE_H = 16;

    /** The spell's mastery line: rank, casts to next rank, and a progress bar.
     *  Returns the y after the section. */
    static int renderMastery(final GuiGraphics g, final Font font, final AbstractSpell spell,
                             final int x, final int y, final int w) {
        final List<Integer> thresholds = ClientAtlas.thresholds();
        // Without thresholds the section takes no space at all.
        if (thresholds.isEmpty()) return y;
        final int casts = ClientAtlas.casts(spell.getSpellId());
        final int rank = Mastery.rank(casts, thresholds);
        final int next = Mastery.next(casts, thresholds);
        Component title = rank == 0
                ? Component.translatable("spell_atlas.mastery.none")
                : Component.translatable("spell_atlas.mastery.rank", Mastery.roman(rank));
        // next < 0 means the top rank is reached.
        final String progress = next < 0
                ? Component.translatable("spell_atlas.mastery.max", casts).getString()
                : Component.translatable("spell_atlas.mastery.casts", casts, next).getString();

        // Your perk choices continue the rank line in parentheses, green — only
        // when the whole line fits: the casts counter must never be pushed off the card.
        if (rank > 0 && ClientAtlas.masteryBonus()) {
            final AtlasPayloads.Rules r = ClientAtlas.rules();
            final List<Component> parts = Perks.summary(ClientAtlas.perks(spell.getSpellId()),
                    rank, r.perks(), r.perkManaCut(), r.perkCooldownCut());
            if (!parts.isEmpty()) {
                final MutableComponent sum = Component.literal(" (");
                for (int i = 0; i < parts.size(); i++)
                    sum.append(i == 0 ? Component.empty() : Component.literal(", ")).append(parts.get(i));
                final MutableComponent full = title.copy().append(sum.append(")").withStyle(ChatFormatting.GREEN));
                // The perk summary is added only if the title still leaves the progress text plus
                // a 6 px gap; otherwise the plain title stays.
                if (font.width(full) <= w - font.width(progress) - 6) title = full;
            }
        }

        g.drawString(font, title, x, y, rank > 0 ? BookTheme.gold() : BookTheme.dim(), false);
        g.drawString(font, progress, x + w - font.width(progress), y, BookTheme.dim(), false);
        final int barY = y + 10;
        // Progress within the current rank band (full bar at max rank).
        final int prev = Mastery.previous(casts, thresholds);
        // Progress is measured within the current rank band. Example: prev 10, next 30, 15 casts
        // gives 5 / 20 = 0.25. max(1, ...) guards against a zero-width band.
        final float part = next < 0 ? 1f : (float) (casts - prev) / Math.max(1, next - prev);
        g.fill(x, barY, x + w, barY + 3, BookTheme.slot());
        g.fill(x, barY, x + (int) (w * Mth.clamp(part, 0f, 1f)), barY + 3, BookTheme.gold());
        return barY + 5;
    }

    /** A small outlined chip: label, then item icons. Returns its width. */
    private static int chip(final GuiGraphics g, final Font font, final ItemIcons icons,
                            final Component label, final List<ItemStack> items, final int x, final int y) {
        // Width is label plus 4 px padding each side plus 17 px per icon. Example: a 30 px label
        // with two icons gives 30 + 8 + 34 = 72. The loot chip has no items, so it is only label +
        // 8.
        final int w = font.width(label) + 8 + items.size() * 17;
        g.fill(x, y, x + w, y + 18, BookTheme.box());
        g.renderOutline(x, y, w, 18, BookTheme.line());
        g.drawString(font, label, x + 4, y + 5, BookTheme.text(), false);
        int ix = x + font.width(label) + 6;
        for (final ItemStack s : items) {
            icons.draw(g, font, s, ix, y + 1);
            ix += 17;
        }
        return w;
    }

    /** Where the spell comes from, drawn with item icons: forge products first,
     *  then loot, then carriers. Returns the y after the section. */
    private int renderSources(final GuiGraphics g, final Font font, final ItemIcons icons,
                              final int x, int y, final int w) {
        g.drawString(font, Component.translatable("spell_atlas.source.title"), x, y, BookTheme.dim(), false);
        y += 11;

        // A chip that wouldn't fit wraps to the next line.
        final List<Component> labels = new ArrayList<>();
        final List<List<ItemStack>> groups = new ArrayList<>();
        final List<ItemStack> forge = SpellSources.forge(spell);
        if (!forge.isEmpty()) {
            labels.add(Component.translatable("spell_atlas.source.forge_short"));
            groups.add(forge);
        }
        if (spell.allowLooting()) {
            labels.add(Component.translatable("spell_atlas.source.loot"));
            groups.add(List.of());
        }
        final List<ItemStack> carriers = SpellSources.carriers(spell);
        if (!carriers.isEmpty()) {
            labels.add(Component.translatable("spell_atlas.source.items"));
            // Carrier icons are capped by the space left beside the label, but at least one is
            // always shown. Example: w 200 gives (200 - 60) / 17 = 8 icons.
            groups.add(carriers.subList(0, Math.min(carriers.size(), Math.max(1, (w - 60) / 17))));
        }
        if (labels.isEmpty()) {
            g.drawString(font, Component.translatable("spell_atlas.source.unknown"), x, y, BookTheme.dim(), false);
            return y + 12;
        }
        int cx = x;
        for (int i = 0; i < labels.size(); i++) {
            // Must stay the same formula as chip()'s width. Otherwise the wrap decision and the
            // drawn chip disagree and chips overlap or overflow.
            final int cw = font.width(labels.get(i)) + 8 + groups.get(i).size() * 17;
            // The first chip on a line never wraps, even when it alone is too wide. This avoids an
            // empty line followed by the same overflow.
            if (cx > x && cx + cw > x + w) {
                cx = x;
                // 21 is the 18 px chip height plus a 3 px gap; the 22 below also leaves the gap
                // after the last row.
                y += 21;
            }
            cx += chip(g, font, icons, labels.get(i), groups.get(i), cx, y) + 4;
        }
        return y + 22;
    }

    /** Draws the card within the given box bounds. */
    void render(final GuiGraphics g, final Font font, final Player player, final ItemIcons icons,
                final int x, final int y, final int w, final int h) {
        g.fill(x, y, x + w, y + h, BookTheme.bg(242));
        g.renderOutline(x, y, w, h, BookTheme.gold());
        // Thin divider above the footer.
        g.fill(x + 1, y + h - 16 - 2, x + w - 1, y + h - 16 - 1, BookTheme.line());
        // Scissor the scrolling content just above that strip.
        g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 16 - 2);

        final SpellRarity rarity = rarity(spell);
        final Integer rarityRgb = rarity.getChatFormatting().getColor();
        // AARRGGBB for fills/outlines; keep the spell school for the text.
        final int rarityColour = 0xFF000000 | (rarityRgb == null ? 0xFFFFFF : rarityRgb);
        final int school = schoolColour & 0xFFFFFF;

        // Header: a school-coloured gradient and a glow behind the gem.
        for (int i = 0; i < 24; i++) {
            final int a = (int) (56 * (1f - i / 24f));
            // Alpha fades from 56 to 0 across 24 strips, for example 28 at strip 12. Strip edges
            // use the same integer division, so neighbouring strips tile without gaps.
            g.fill(x + 1 + i * (w - 2) / 24, y + 1, x + 1 + (i + 1) * (w - 2) / 24, y + 39, (a << 24) | school);
        }
        for (int r = 18; r > 0; r -= 3) {
            // Squares shrink from 18 to 3 px radius and their alpha rises from 14 to 49, so the
            // glow is densest at the gem's centre.
            final int a = (int) (44 * (1f - r / 19f)) + 12;
            g.fill(x + 20 - r, y + 20 - r, x + 20 + r, y + 20 + r, (a << 24) | school);
        }
        // Dark slab behind the gem, outlined in the rarity colour.
        g.fill(x + 5, y + 5, x + 35, y + 35, 0xC0100818);
        g.renderOutline(x + 4, y + 4, 32, 32, rarityColour);
        g.renderOutline(x + 5, y + 5, 30, 30, 0x80000000 | (rarityColour & 0xFFFFFF));
        // The spell icon with a glow and rings in its school colour.
        final int gemColour = GuideBase.schoolColour(spell.getSchoolType()) & 0xFFFFFF;
        // Glow is drawn before the icon and rings after it, so the icon sits between them.
        BookFx.gemGlow(g, x + 20, y + 20, 26, gemColour, Util.getMillis());
        // The 16x16 icon texture is scaled up to 26x26.
        g.blit(spell.getSpellIconResource(), x + 7, y + 7, 26, 26, 0, 0, 16, 16, 16, 16);
        BookFx.gemRings(g, x + 20, y + 20, 26, gemColour, Util.getMillis());

        g.drawString(font, spell.getDisplayName(player).withStyle(rarity.getChatFormatting()),
                x + 42, y + 10, BookTheme.text(), false);

        final Component sub = Names.school(spell.getSchoolType()).withColor(schoolColour & 0xFFFFFF)
                .append(Component.literal("  ")
                        .append(rarity.getDisplayName().copy().withStyle(rarity.getChatFormatting())))
                .append(Component.literal("  " + modName(spell))
                        .withStyle(ChatFormatting.BLUE, ChatFormatting.ITALIC));
        g.drawString(font, sub, x + 42, y + 22, BookTheme.text(), false);

        // Star and close buttons. Positions feed the hit tests in click().
        buttonsY = y + 4;
        closeX = x + w - 11;
        g.drawString(font, "x", closeX + 2, buttonsY, BookTheme.dim(), false);
        starX = closeX - 12;
        final boolean favourite = ClientNotes.favourite(spell.getSpellId());
        g.drawString(font, favourite ? "★" : "☆", starX,
                buttonsY, favourite ? BookTheme.gold() : BookTheme.dim(), false);
        // Compare button.
        final Component compare = Component.translatable("spell_atlas.card.compare");
        compareW = font.width(compare) + 6;
        compareX = starX - 6 - compareW;
        g.fill(compareX, buttonsY - 2, compareX + compareW, buttonsY + 9, 0xFF2A1D3B);
        g.renderOutline(compareX, buttonsY - 2, compareW, 11, BookTheme.line());
        g.drawString(font, compare, compareX + 3, buttonsY, BookTheme.text(), false);

        // Card body scrolls between header and footer.
        final int top = y + 40;
        final int bottom = y + h - 16 - 2;
        bodyTop = top;
        viewH = bottom - top;
        // contentH is only measured at the end of this method, so the clamp uses last frame's
        // height. On the first frame it is 0 and scroll is forced to 0.
        scroll = Mth.clamp(scroll, 0, Math.max(0, contentH - viewH));
        // The first scissor covered the header. The body gets its own band so scrolled content
        // never draws over the header or footer.
        g.disableScissor();
        g.enableScissor(x + 1, top, x + w - 1, bottom);

        int cy = top + 2 - scroll;

        // Optional guide text from the language file.
        final String guide = spell.getComponentId() + ".guide";
        // The guide comes from "<component id>.guide" and is shown only when a translation exists.
        if (I18n.exists(guide)) {
            for (final FormattedCharSequence seq : font.split(Component.translatable(guide), w - 12)) {
                g.drawString(font, seq, x + 6, cy, 0xFFBFB3D0, false);
                cy += 10;
            }
            cy += 3;
        }
        // Where the spell comes from, with item icons.
        cy = renderSources(g, font, icons, x + 6, cy, w - 12);

        final List<String> droppers = SpellSources.droppedBy(spell);
        if (!droppers.isEmpty()) {
            for (final FormattedCharSequence seq : font.split(
                    Component.translatable("spell_atlas.source.dropped", String.join(", ", droppers)), w - 12)) {
                g.drawString(font, seq, x + 6, cy, BookTheme.dim(), false);
                cy += 10;
            }
            cy += 1;
        }

        final boolean hidden = spell.obfuscateStats(player);
        // The cooldown includes the Haste and affinity factor and is rounded to whole ticks.
        final int cd = (int) Math.round(
                MagicManager.getEffectiveSpellCooldown(spell, player, CastSource.SPELLBOOK) * cooldownFactor(spell));
        g.drawString(font, Component.translatable("ui.irons_spellbooks.cooldown",
                hidden ? "?" : Utils.timeFromTicks(cd, 1)), x + 6, cy, BookTheme.text(), false);
        if (bookLevel > 0) {
            // Show the effective level too when bonuses raise it.
            final int effective = spell.getLevelFor(bookLevel, player);
            // The effective level appears only when bonuses raise it above the book level.
            final Component yours = effective > bookLevel
                    ? Component.translatable("spell_atlas.card.your_level_bonus", bookLevel, effective)
                    : Component.translatable("spell_atlas.card.your_level", bookLevel);
            g.drawString(font, yours, x + w - 6 - font.width(yours), cy, BookTheme.gold(), false);
        }
        cy += 12;

        // Mastery: rank from your cast count, progress to the next rank.
        cy = renderMastery(g, font, spell, x + 6, cy, w - 12) + 1;

        // Perks: one row per rank earned. Click to take/switch.
        cy = renderPerks(g, font, x + 6, cy, w - 12);
        cy += 2;
        cy = renderTable(g, font, player, x + 6, cy, w - 12, hidden);

        // Combat: damage and kills recorded for this spell.
        final AtlasPayloads.CombatStats combat = ClientAtlas.combat();
        if (combat != null) {
            final double dealt = combat.damage().getOrDefault(spell.getSpellId(), 0d);
            final int kills = combat.kills().getOrDefault(spell.getSpellId(), 0);
            // With no damage and no kills recorded, the combat line and its spacing are skipped.
            if (dealt > 0 || kills > 0) {
                cy += 3;
                g.drawString(font, Component.translatable("spell_atlas.card.combat",
                        StatsPanel.shortNumber(dealt), kills), x + 6, cy, 0xFFE0A0A0, false);
                cy += 10;
            }
        }

        for (final Function<AbstractSpell, Component> note : NOTES) {
            final Component line = note.apply(spell);
            if (line != null) {
                cy += 3;
                for (final FormattedCharSequence seq : font.split(line, w - 12)) {
                    g.drawString(font, seq, x + 6, cy, 0xFF7FD9E8, false);
                    cy += 10;
                }
            }
        }

        // Content height in unscrolled coordinates, plus 4 px of bottom padding. Example: top 40,
        // scroll 20, final cy 300 gives 300 + 20 - 40 + 4 = 284.
        contentH = cy + scroll - top + 4;
        g.disableScissor();
        if (contentH > viewH) {
            // The thumb is sized to the visible fraction, with a minimum of 10 px. Example: viewH
            // 100, contentH 400 gives 25. It then travels over viewH - barH as scroll runs from 0
            // to contentH - viewH.
            final int barH = Math.max(10, viewH * viewH / contentH);
            final int barY = top + (viewH - barH) * scroll / Math.max(1, contentH - viewH);
            g.fill(x + w - 3, barY, x + w - 1, barY + barH, BookTheme.line());
        }
    }

    /** Scroll the card body; returns whether it consumed the wheel. */
    boolean scroll(final int pixels) {
        // Returns false when everything fits, so the wheel stays free for the page behind the
        // card. A positive value scrolls down.
        if (contentH <= viewH) return false;
        scroll = Mth.clamp(scroll + pixels, 0, contentH - viewH);
        return true;
    }

    /** The stat table: a column for the chosen level, then one for the max
     *  level. Returns the y after the table. */
    private int renderTable(final GuiGraphics g, final Font font, final Player player,
                            final int x, int y, final int w, final boolean hidden) {
        final int min = spell.getMinLevel();
        final int max = spell.getMaxLevel();
        // A single-level spell has nothing to compare against — one column.
        final int[] levels = min == max ? new int[]{max} : new int[]{level, max};
        // Each level column is at most 70 px, and all columns together take at most two fifths of
        // the width. Example: w 200 with two levels gives 40 px each, leaving labelW 120.
        final int col = Math.min(70, w * 2 / 5 / levels.length);
        final int labelW = w - col * levels.length;

        g.fill(x, y, x + w, y + 12, 0xFF2A1D3B);
        // -100 puts the arrow band off the card. Single-level spells therefore have no clickable
        // arrows, while leftArrowX and rightArrowX keep stale values.
        arrowY = -100;
        for (int c = 0; c < levels.length; c++) {
            final int cx = x + labelW + c * col;
            final String head = Component.translatable("spell_atlas.card.level_short", levels[c]).getString();
            if (c == 0 && levels.length > 1) {
                arrowY = y + 2;
                leftArrowX = cx + 1;
                rightArrowX = cx + col - 7;
                g.drawString(font, "<", leftArrowX, y + 2, level > min ? BookTheme.gold() : BookTheme.dim(), false);
                g.drawString(font, ">", rightArrowX, y + 2, level < max ? BookTheme.gold() : BookTheme.dim(), false);
                g.drawCenteredString(font, head, cx + col / 2, y + 2, BookTheme.gold());
            } else {
                g.drawCenteredString(font, head, cx + col / 2, y + 2, BookTheme.gold());
            }
        }
        y += 13;

        // Hidden stats still draw the level header, so the arrows keep working. Only the rows are
        // replaced.
        if (hidden) {
            g.drawString(font, "???", x + 3, y, BookTheme.dim(), false);
            return y + 10;
        }
        final List<List<String>> columns = new ArrayList<>();
        for (final int lvl : levels) {
            final List<String> lines = new ArrayList<>();
            lines.add(TooltipsUtils.getManaCostComponent(spell.getCastType(),
                    (int) Math.round(spell.getManaCost(lvl) * manaFactor(spell))).getString());
            lines.add(TooltipsUtils.getCastTimeComponent(spell.getCastType(),
                    Utils.timeFromTicks(spell.getEffectiveCastTime(lvl, player), 1)).getString());
            unique(spell, lvl, player).forEach(c -> lines.add(c.getString()));
            columns.add(lines);
        }
        // Columns can differ in length. Rows follow the longest one, and shorter columns show an
        // empty value.
        final int rows = columns.stream().mapToInt(List::size).max().orElse(0);
        for (int r = 0; r < rows; r++) {
            if (r % 2 == 0) g.fill(x, y - 1, x + w, y + 10 - 1, 0x18FFFFFF);
            String label = null;
            for (int c = 0; c < levels.length; c++) {
                final String line = r < columns.get(c).size() ? columns.get(c).get(r) : "";
                final Matcher m = VALUE.matcher(line);
                final String value = m.matches() ? m.group(1) : "";
                // Labels come only from the first column, which is the chosen level; other columns
                // add values only. A line the pattern does not match becomes a label with an empty
                // value.
                if (label == null) label = m.matches() ? m.group(2) : line;
                final int cx = x + labelW + c * col;
                g.drawCenteredString(font, font.plainSubstrByWidth(value, col - 2), cx + col / 2, y, BookTheme.text());
            }
            g.drawString(font, font.plainSubstrByWidth(label == null ? "" : label.strip(), labelW - 4),
                    x + 3, y, 0xFFBFB3D0, false);
            y += 10;
        }
        return y + 2;
    }

    /** Mana cost factor: Thrift perks times the school affinity cut. */
    static double manaFactor(final AbstractSpell spell) {
        return perkFactor(spell, 'T', ClientAtlas.rules().perkManaCut())
                * affinityFactor(spell, "affinity.manaCut");
    }

    /** Cooldown factor: Haste perks times the school affinity cut. */
    static double cooldownFactor(final AbstractSpell spell) {
        return perkFactor(spell, 'H', ClientAtlas.rules().perkCooldownCut())
                * affinityFactor(spell, "affinity.cooldownCut");
    }

    /** Affinity factor for a cut key, scaled by the spell school's share of
     *  your chosen affinity and the points earned in it. */
    private static double affinityFactor(final AbstractSpell spell, final String cutKey) {
        final AtlasPayloads.AffinityState affinity = ClientAtlas.affinity();
        final SchoolType school = spell.getSchoolType();
        // Disabled, or a spell without a school: no effect.
        if (!affinity.enabled() || school == null) return 1.0;
        final String id = school.getId().toString();
        // A school with no recorded points counts as 0 points.
        final double share = Affinity.share(affinity.chosen(), id)
                * Affinity.fraction(affinity.points().getOrDefault(id, 0d));
        // Example: a combined share of 0.5 with a cut of 0.2 gives a factor of 0.9.
        return 1.0 - share * Balance.d(cutKey);
    }

    /** Factor bought by the perks of one kind picked up to your current rank. */
    private static double perkFactor(final AbstractSpell spell, final char row, final double perRank) {
        // With perks turned off in the rules, stored perks have no effect on the shown costs.
        if (!ClientAtlas.rules().perks()) return 1.0;
        final String perks = ClientAtlas.perks(spell.getSpellId());
        final int rank = Mastery.rank(ClientAtlas.casts(spell.getSpellId()), ClientAtlas.thresholds());
        return Perks.factor(Perks.count(perks, rank, row), perRank);
    }

    /** Rank rows: one line per rank you earned, one button per perk.
     *  Also hosts the Study button (a matching scroll in the inventory).
     *  Returns the y after both. */
    private int renderPerks(final GuiGraphics g, final Font font, final int x, int y, final int w) {
        // Hit boxes are rebuilt every frame. Clearing them and parking the study box at -100 keeps
        // buttons from a hidden section from catching clicks.
        perkButtons.clear();
        studyY = -100;
        studyX = -100;
        final LocalPlayer player = Minecraft.getInstance().player;
        final AtlasPayloads.Rules r = ClientAtlas.rules();
        studyScroll = r.study() && player != null ? Study.findScroll(player.getInventory(), spell) : null;
        final int rank = Mastery.rank(ClientAtlas.casts(spell.getSpellId()), ClientAtlas.thresholds());
        final boolean showPerks = r.perks() && rank > 0;
        if (!showPerks && studyScroll == null) return y;

        if (showPerks) y = drawPerks(g, font, x, y, w, rank);
        if (studyScroll != null) {
            // The grant is computed while drawing. click() and tooltip() reuse this cached value
            // rather than asking again.
            studyGain = Study.granted(Study.gain(Study.rarity(spell, studyScroll.level()), r.studyGains()),
                    ClientAtlas.studiedToday(), r.studyDailyCap());
            final Component label = Component.translatable("spell_atlas.study.button", studyGain);
            studyW = font.width(label) + 8;
            studyX = x + w - studyW;
            studyY = y - 1;
            final boolean able = studyGain > 0;
            g.fill(studyX, studyY, studyX + studyW, studyY + 11, able ? 0xFF2A1D3B : 0xFF1E1628);
            g.renderOutline(studyX, studyY, studyW, 11, able ? BookTheme.gold() : BookTheme.line());
            g.drawString(font, label, studyX + 4, studyY + 2, able ? BookTheme.gold() : BookTheme.dim(), false);
            y += 13;
        }
        return y;
    }

    private int drawPerks(final GuiGraphics g, final Font font, final int x, int y, final int w, final int rank) {
        final String perks = ClientAtlas.perks(spell.getSpellId());
        g.drawString(font, Component.translatable("spell_atlas.perk.label"), x, y, BookTheme.dim(), false);
        y += 11;
        // Three buttons share the width left after 16 px for the roman numeral and two 3 px gaps.
        // Example: w 188 gives (188 - 22) / 3 = 55.
        final int bw = (w - 16 - 6) / 3;
        for (int r = 1; r <= rank; r++) {
            g.drawString(font, Mastery.roman(r), x, y + 2, BookTheme.gold(), false);
            final char current = Perks.of(perks, r);
            final boolean picked = Perks.picked(perks, r);
            // The "PTH" order must match the indices of PERK_ICONS and PERK_KEYS; tooltip() maps a
            // perk back to its key with indexOf on the same string.
            for (int i = 0; i < "PTH".length(); i++) {
                final char p = "PTH".charAt(i);
                final int bx = x + 16 + i * (bw + 3);
                final boolean lit = p == current;
                // A gold tint marks an explicitly picked perk. A faint white tint marks the rank's
                // perk when nothing was picked yet. The other buttons stay dark.
                g.fill(bx, y, bx + bw, y + 12, lit
                        ? (picked ? 0x66E3B341 : 0x33FFFFFF) : 0xFF1A1226);
                g.renderOutline(bx, y, bw, 12, lit ? (picked ? BookTheme.gold() : 0xFF8A7A9E) : 0xFF3A2C4C);
                // The perk's icon, dimmed when it isn't the rank's perk; name beside it.
                if (!lit) RenderSystem.setShaderColor(0.5f, 0.5f, 0.5f, 1f);
                g.blitSprite(PERK_ICONS[i], bx + 2, y + 2, 9, 9);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                final String name = Component.translatable("spell_atlas.perk." + PERK_KEYS[i]).getString();
                g.drawString(font, font.plainSubstrByWidth(name, bw - 15),
                        bx + 13, y + 2, lit ? (picked ? BookTheme.gold() : BookTheme.text()) : BookTheme.dim(), false);
                perkButtons.add(new PerkButton(r, p, bx, y, bw));
            }
            y += 14;
        }
        return y + 1;
    }

    private boolean overStudy(final double mx, final double my) {
        return studyScroll != null && mx >= studyX && mx < studyX + studyW
                && my >= studyY && my < studyY + 11 && inBody(my);
    }

    /** Whether a y lies in the body's band: body boxes scrolled under the header or footer are hidden. */
    private boolean inBody(final double my) {
        return my >= bodyTop && my < bodyTop + viewH;
    }

    /** Tooltip for the study or perk button under the cursor; null elsewhere. */
    List<Component> tooltip(final double mx, final double my) {
        if (overStudy(mx, my)) {
            final AtlasPayloads.Rules r = ClientAtlas.rules();
            final SpellRarity rarity = AtlasSpells.rarity(spell, studyScroll.level());
            final List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("spell_atlas.study.title").withStyle(ChatFormatting.GOLD));
            lines.add(Component.translatable("spell_atlas.study.tip",
                    rarity.getDisplayName().copy().withStyle(rarity.getChatFormatting()), studyGain));
            lines.add(Component.translatable("spell_atlas.study.today",
                    ClientAtlas.studiedToday(), r.studyDailyCap()).withStyle(ChatFormatting.GRAY));
            if (studyGain <= 0)
                lines.add(Component.translatable("spell_atlas.study.capped").withStyle(ChatFormatting.RED));
            return lines;
        }
        for (final PerkButton b : perkButtons) {
            if (mx < b.x() || mx >= b.x() + b.w() || my < b.y() || my >= b.y() + 12 || !inBody(my)) continue;
            final AtlasPayloads.Rules r = ClientAtlas.rules();
            final String perks = ClientAtlas.perks(spell.getSpellId());
            final int i = "PTH".indexOf(b.perk());
            final List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("spell_atlas.perk." + PERK_KEYS[i]).withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("  ").append(Component.translatable(
                            "spell_atlas.mastery.rank", Mastery.roman(b.rank()))).withStyle(ChatFormatting.GRAY)));
            lines.add(switch (b.perk()) {
                case 'T' -> Component.translatable("spell_atlas.perk.thrift.desc", Perks.pct(r.perkManaCut()));
                case 'H' -> Component.translatable("spell_atlas.perk.haste.desc", Perks.pct(r.perkCooldownCut()));
                default -> Component.translatable("spell_atlas.perk.power.desc");
            });
            final boolean current = Perks.of(perks, b.rank()) == b.perk();
            final boolean picked = Perks.picked(perks, b.rank());
            if (current && picked)
                lines.add(Component.translatable("spell_atlas.perk.chosen").withStyle(ChatFormatting.GREEN));
            else if (current)
                lines.add(Component.translatable("spell_atlas.perk.default").withStyle(ChatFormatting.GRAY));
            else if (picked && r.perkChangeCost() > 0)
                lines.add(Component.translatable("spell_atlas.perk.change", r.perkChangeCost())
                        .withStyle(ChatFormatting.YELLOW));
            else
                lines.add(Component.translatable("spell_atlas.perk.click").withStyle(ChatFormatting.YELLOW));
            return lines;
        }
        return null;
    }

    /** The card action under the click, hit-tested against render()'s positions. */
    Action click(final double mx, final double my) {
        if (overStudy(mx, my)) {
            // A click with nothing to gain sends no request but still consumes the click as STUDY.
            if (studyGain > 0)
                PacketDistributor.sendToServer(new AtlasPayloads.Study(spell.getSpellId()));
            return Action.STUDY;
        }
        // Study and perk boxes are tested before the header buttons and arrows, so the first match
        // in this order wins.
        for (final PerkButton b : perkButtons) {
            if (mx < b.x() || mx >= b.x() + b.w() || my < b.y() || my >= b.y() + 12 || !inBody(my)) continue;
            // Re-clicking the current choice is a no-op; anything else asks the server.
            final String perks = ClientAtlas.perks(spell.getSpellId());
            // This asks the server when the rank has no explicit pick, even if the clicked perk is
            // the one already lit as default, and whenever a different perk is clicked.
            if (!Perks.picked(perks, b.rank()) || Perks.of(perks, b.rank()) != b.perk()) {
                PacketDistributor.sendToServer(
                        new AtlasPayloads.ChoosePerk(spell.getSpellId(), b.rank(), String.valueOf(b.perk())));
            }
            return Action.PERK;
        }
        // This band matches the compare box, 11 px starting 2 px above buttonsY.
        if (my >= buttonsY - 2 && my < buttonsY + 9) {
            if (mx >= closeX && mx < closeX + 10) return Action.CLOSE;
            if (mx >= starX - 1 && mx < starX + 9) {
                ClientNotes.toggleFavourite(spell.getSpellId());
                return Action.FAVOURITE;
            }
            if (mx >= compareX && mx < compareX + compareW) return Action.COMPARE;
        }
        // Each arrow box runs from 2 px left of the glyph and is 9 px wide.
        if (my >= arrowY - 1 && my < arrowY + 9 && inBody(my)) {
            if (mx >= leftArrowX - 2 && mx < leftArrowX + 7) {
                step(-1);
                return Action.LEVEL;
            }
            if (mx >= rightArrowX - 2 && mx < rightArrowX + 7) {
                step(1);
                return Action.LEVEL;
            }
        }
        return Action.NONE;
    }

    /** Moves the chosen level, clamped to the spell's level range. */
    void step(final int delta) {
        // At either end of the range the level stays put, but the click is still reported as
        // LEVEL.
        level = Mth.clamp(level + delta, spell.getMinLevel(), spell.getMaxLevel());
    }
}
