package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Mastery;
import dev.zendera.spellatlas.Rumours;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The page's left pane: the three purely-client filters (mod, rarity, known) and the scrollable icon
 * grid itself, with unknown spells greyed out.
 */
final class SpellGrid {
    /**
     * Each cell is 20 px, but only an 18 px slot (CELL - 2) is drawn and hit-tested, leaving a 2
     * px gap; the 16 px icon sits 1 px inside the slot.
     */
    static final int CELL = 20;

    private static final int TEXT = 0xFFE8E0F0;
    private static final int DIM = 0xFF9C8FB0;
    private static final int GOLD = 0xFFE3B341;
    private static final int SELECTED = 0xFF3D2A55;

    private static final int SLOT = 0xFF261A36;
    private static final int EMPTY = 0xFF6B5A80;
    // The mark on an unknown cell that has a rumour.
    private static final int RUMOUR = 0xFFD58CFF;

    private final Map<SchoolType, Integer> colours;
    private final List<String> mods;

    // The three purely-client filters.
    final Dropdown modDrop, rarityDrop, knownDrop;
    private String search = "";
    private int modFilter = -1;     // index into the mod list, or -1 for all
    private int rarityFilter = -1;       // SpellRarity ordinal, or -1 for all
    private int knownFilter;       // 0 any, 1 discovered, 2 undiscovered, 3 starred

    private int gridScroll;      // first visible row, a whole row
    private final Smooth pixels = new Smooth();   // eased pixel offset following gridScroll

    private int x, y, w, h;      // the pane, as laid out last frame

    SpellGrid(Map<SchoolType, Integer> colours, List<String> mods) {
        this.colours = colours;
        this.mods = mods;
        modDrop = new Dropdown(
                Component.translatable("spell_atlas.filter.mod"), i -> {
            // Option 0 is "all mods", so option i maps to mods.get(i - 1), and option 0 gives -1.
            modFilter = i - 1;
            // Snaps back to the top so a narrower list never opens partway down, and skips easing
            // from the old offset.
            reset();
        });
        rarityDrop = new Dropdown(
                Component.translatable("spell_atlas.filter.rarity"), i -> {
            // Option 0 is "all rarities" and the rest follow SpellRarity.values(), so option i is
            // ordinal i - 1.
            rarityFilter = i - 1;
            reset();
        });
        knownDrop = new Dropdown(
                Component.translatable("spell_atlas.filter.known"), i -> {
            // The options are listed in the same order as the 0 to 3 codes of knownFilter.
            knownFilter = i;
            reset();
        });

        List<Component> modOptions = new ArrayList<>();
        modOptions.add(Component.translatable("spell_atlas.filter.all_mods"));
        mods.forEach(ns -> modOptions.add(Component.literal(Names.mod(ns))));
        modDrop.setOptions(modOptions, 0);

        List<Component> rarityOptions = new ArrayList<>();
        rarityOptions.add(Component.translatable("spell_atlas.filter.all_rarities"));
        for (SpellRarity r : SpellRarity.values())
            rarityOptions.add(r.getDisplayName().copy().withStyle(r.getChatFormatting()));
        rarityDrop.setOptions(rarityOptions, 0);

        knownDrop.setOptions(List.of(
                Component.translatable("spell_atlas.filter.known_0"),
                Component.translatable("spell_atlas.filter.known_1"),
                Component.translatable("spell_atlas.filter.known_2"),
                Component.translatable("spell_atlas.filter.known_3")), 0);
    }

    void layout(int paneX, int paneW, int gridY, int gridH, int dropY, int dropH, int screenHeight) {
        x = paneX;
        y = gridY;
        w = paneW;
        h = gridH;
        // Three boxes with two 2 px gaps: a pane 101 wide gives boxes 32, 32 and 33.
        int bw = (paneW - 2 - 2) / 3;
        modDrop.setBounds(paneX, dropY, bw, dropH, screenHeight);
        rarityDrop.setBounds(paneX + bw + 2, dropY, bw, dropH, screenHeight);
        // The last box takes the rounding remainder, so the row always ends at the pane's right
        // edge.
        knownDrop.setBounds(paneX + 2 * (bw + 2), dropY, paneW - 2 * (bw + 2), dropH, screenHeight);
    }

    Dropdown[] dropdowns() {
        return new Dropdown[]{modDrop, rarityDrop, knownDrop};
    }

    String search() {
        return search;
    }

    void search(String value) {
        search = value;
        reset();
    }

    void reset() {
        gridScroll = 0;
        // Snap, not target, so the grid jumps to the top instead of sliding there.
        pixels.snap(0);
    }

    void scroll(int rows) {
        // Left unclamped here; render clamps it against the row count each frame.
        gridScroll += rows;
    }

    private boolean filtered() {
        return !search.isBlank() || modFilter >= 0 || rarityFilter >= 0 || knownFilter != 0;
    }

    /**
     * The spells that pass the filters and the search, in row order.
     */
    List<AbstractSpell> visible(List<AbstractSpell> spells) {
        // With no filter set, the caller's own list is returned, not a copy.
        if (!filtered())
            return spells;
        String query = search.trim().toLowerCase(Locale.ROOT);
        // modFilter indexes the same mods list the dropdown options were built from.
        String mod = modFilter < 0 ? null : mods.get(modFilter);
        List<AbstractSpell> out = new ArrayList<>();
        for (AbstractSpell s : spells) {
            boolean known = ClientAtlas.knows(s.getSpellId());
            if (mod != null && !s.getSpellResource().getNamespace().equals(mod)) continue;
            if (rarityFilter >= 0 && SpellCard.rarity(s).ordinal() != rarityFilter) continue;
            if (knownFilter == 1 && !known) continue;      // discovered only
            if (knownFilter == 2 && known) continue;       // undiscovered only
            if (knownFilter == 3 && !ClientNotes.favourite(s.getSpellId())) continue;
            // The search matches only known spells, so an unknown spell cannot be found by its name.
            if (!query.isEmpty()) {
                // An unknown spell is dropped whenever a query is set, even if its name would
                // match.
                if (!known) continue;
                String name = s.getDisplayName(Minecraft.getInstance().player).getString().toLowerCase(Locale.ROOT);
                if (!name.contains(query)) continue;
            }
            out.add(s);
        }
        return out;
    }

    private int cols() {
        // At least one column even when the pane is narrower than a cell, so the row count below
        // never divides by zero.
        return Math.max(1, w / CELL);
    }

    /**
     * A 105 px pane fits 5 columns (100 px), so the grid starts at x + 2 + 1.
     */
    private int gridX() {
        // Centre the columns in the pane.
        return x + (w - cols() * CELL) / 2 + 1;
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Draws the grid, and returns the tooltip of the cell under the mouse, if any.
     */
    List<Component> render(GuiGraphics g, Font font, List<AbstractSpell> rowSpells, int mouseX, int mouseY) {
        // The grid, the scroll and the tooltip all read the filtered list, so they agree on which
        // cell is which.
        List<AbstractSpell> spells = visible(rowSpells);
        if (spells.isEmpty()) {
            Component msg = Component.translatable(rowSpells.isEmpty()
                    ? "spell_atlas.screen.empty_school"
                    : "spell_atlas.screen.no_match");
            g.drawCenteredString(font, msg, x + w / 2, y + 20, DIM);
            // No tooltip when nothing is shown.
            return null;
        }

        int cols = cols();
        // Only whole rows count, so scrolling stops once the last row is fully in view.
        int visibleRows = h / CELL;
        int gridX = gridX();

        // Ceiling division: 11 spells in 5 columns need 3 rows.
        int rowCount = (spells.size() + cols - 1) / cols;
        // With 10 rows and 6 visible, scrolling stops at row 4; when every row fits, it stays at
        // 0.
        gridScroll = Mth.clamp(gridScroll, 0, Math.max(0, rowCount - visibleRows));
        pixels.target(gridScroll * CELL);
        int offset = pixels.update();                // eased pixels
        // The first row comes from the eased offset, not gridScroll, so the drawn rows follow the
        // sliding position.
        int firstRow = offset / CELL;
        List<Integer> thresholds = ClientAtlas.thresholds();
        String daily = ClientAtlas.dailySpell();
        // Alpha of the daily cell's pulsing outline.
        int pulse = (int) (120 + 120 * Math.sin(Util.getMillis() / 250.0));

        AbstractSpell hovered = null;
        boolean inGrid = inside(mouseX, mouseY, x, y, w, h);
        // The clip starts 1 px above the pane so the daily outline, drawn at sy - 1, is not cut
        // off on the top row.
        g.enableScissor(x, y - 1, x + w, y + h);
        // One extra row is drawn because a partial pixel offset uncovers part of the row below the
        // last full one.
        for (int i = firstRow * cols; i < spells.size() && i < (firstRow + visibleRows + 1) * cols; i++) {
            AbstractSpell s = spells.get(i);
            int sx = gridX + (i % cols) * CELL;
            int sy = y + (i / cols) * CELL - offset;
            boolean known = ClientAtlas.knows(s.getSpellId());
            g.fill(sx, sy, sx + CELL - 2, sy + CELL - 2, known ? SELECTED : SLOT);

            if (!known) {
                // An unknown spell with a rumour shows a darkened icon and a "!" mark; any other
                // unknown spell shows only its silhouette.
                if (ClientAtlas.rumourAbout(s.getSpellId()) != null) {
                    // The tint darkens the icon; the colour is reset to white right after the blit, or every
                    // later draw stays tinted.
                    RenderSystem.setShaderColor(0.12f, 0.10f, 0.16f, 1f);
                    g.blit(s.getSpellIconResource(), sx + 1, sy + 1, 0, 0, 16, 16, 16, 16);
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    g.drawString(font, "!", sx + 7, sy + 5, RUMOUR, false);
                } else {
                    GuideBase.silhouette(g, s, sx + 1, sy + 1);
                }
            } else {
                g.blit(s.getSpellIconResource(), sx + 1, sy + 1, 0, 0, 16, 16, 16, 16);
                int rank = Mastery.rank(ClientAtlas.casts(s.getSpellId()), thresholds);
                for (int p = 0; p < rank; p++)  // right-side pips, one per mastery rank
                    g.fill(sx + CELL - 5 - p * 3, sy + 1, sx + CELL - 3 - p * 3, sy + 3, GOLD);
                // A gold plus, top-left, marks a favourite.
                if (ClientNotes.favourite(s.getSpellId())) {
                    g.fill(sx + 1, sy + 3, sx + 6, sy + 4, GOLD);
                    g.fill(sx + 3, sy + 1, sx + 4, sy + 6, GOLD);
                }
            }

            // Today's daily spell glows, known or not.
            if (s.getSpellId().equals(daily))
                g.renderOutline(sx - 1, sy - 1, CELL, CELL, (pulse << 24) | 0xFFD24A);

            // Checked against the pane as well, so a cell clipped off by the scissor cannot be
            // hovered.
            if (inGrid && inside(mouseX, mouseY, sx, sy, CELL - 2, CELL - 2)) {
                g.renderOutline(sx, sy, CELL - 2, CELL - 2, GOLD);
                hovered = s;
            }
        }
        g.disableScissor();
        return hovered == null ? null : tooltip(hovered);
    }

    /**
     * The spell under the mouse, discovered or not.
     */
    AbstractSpell spellAt(List<AbstractSpell> rowSpells, double mouseX, double mouseY) {
        if (!inside(mouseX, mouseY, x, y, w, h)) return null;
        List<AbstractSpell> spells = visible(rowSpells);
        int cols = cols();
        int gridX = gridX();
        // Uses the same eased offset render drew with, so a click lands on the cell under the
        // mouse.
        double gy = mouseY - y + pixels.current();
        int c = (int) Math.floor((mouseX - gridX) / CELL);
        int r = (int) Math.floor(gy / CELL);
        if (c < 0 || c >= cols || r < 0) return null;
        // A click in the 2 px gap between slots hits nothing, matching the hover area in render.
        if ((mouseX - gridX) % CELL >= CELL - 2 || gy % CELL >= CELL - 2) return null;
        int i = r * cols + c;
        // The last row may be partly filled, so a column past its end has no spell.
        return i < spells.size() ? spells.get(i) : null;
    }

    /**
     * First half built from the spell itself; the second from what this world has recorded about it.
     */
    List<Component> tooltip(AbstractSpell s) {
        boolean known = ClientAtlas.knows(s.getSpellId());
        List<Component> lines = new ArrayList<>();
        SpellRarity rarity = SpellCard.rarity(s);
        if (known) {
            // Named in the spell's own rarity colour.
            lines.add(s.getDisplayName(Minecraft.getInstance().player).withStyle(rarity.getChatFormatting()));
        } else {
            lines.add(Component.translatable("spell_atlas.screen.unknown").withStyle(ChatFormatting.DARK_GRAY));
        }
        lines.add(Names.school(s.getSchoolType()).withColor(colours
                .getOrDefault(s.getSchoolType(), TEXT) & 0xFFFFFF));
        lines.add(rarity.getDisplayName().copy().withStyle(rarity.getChatFormatting()));
        // The owning mod's name, in blue italics.
        lines.add(Component.literal(SpellCard.modName(s))
                .withStyle(ChatFormatting.BLUE, ChatFormatting.ITALIC));
        // The player's own note on a known spell.
        String note = known ? ClientNotes.note(s.getSpellId()) : "";
        if (!note.isEmpty())
            lines.add(Component.literal("\u270E " + note).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        lines.add(SpellSources.summary(s));
        // The rumour only shows for a spell still unknown.
        String rumour = known ? null : ClientAtlas.rumourAbout(s.getSpellId());
        if (rumour != null)
            lines.add(Rumours.text(rumour).withStyle(ChatFormatting.LIGHT_PURPLE));
        if (s.getSpellId().equals(ClientAtlas.dailySpell()))
            lines.add(Component.translatable("spell_atlas.daily.tip", ClientAtlas.dailyMultiplier())
                    .withStyle(ChatFormatting.YELLOW));
        if (known) {
            int casts = ClientAtlas.casts(s.getSpellId());
            int rank = Mastery.rank(casts, ClientAtlas.thresholds());
            // Rank 0 reads as no mastery, but the cast count is still appended.
            lines.add((rank > 0
                    ? Component.translatable("spell_atlas.mastery.rank", Mastery.roman(rank))
                    : Component.translatable("spell_atlas.mastery.none"))
                    .append(Component.translatable("spell_atlas.mastery.tip_casts", casts))
                    .withStyle(ChatFormatting.GOLD));
        }
        lines.add((known
                ? Component.translatable("spell_atlas.screen.known_click")
                : Component.translatable("spell_atlas.screen.hint")).withStyle(known ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        if (known)
            lines.add(Component.translatable("spell_atlas.screen.share_hint").withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }
}
