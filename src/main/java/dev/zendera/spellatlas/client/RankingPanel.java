package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.AtlasPayloads;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.TitleBonuses;
import dev.zendera.spellatlas.Titles;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The ranking pane: the title picker on top, then the server leaderboard
 * (players, or the server totals).
 */
final class RankingPanel {

    final Dropdown titleDrop;

    /** Titles the owner earned, index-aligned with the dropdown choices
     *  (choice 0 is always "No title"). */
    private final List<String> titleIds = new ArrayList<>();
    /**
     * The title snapshot last copied into the dropdown. update() compares it by identity.
     */
    private AtlasPayloads.Titles shownTitles;
    /** {@code false} = players leaderboard, {@code true} = server stats. */
    private boolean serverView;

    /** The pane's absolute bounds and the view-switch row's y position,
     *  set by {@link #layout} and used by render/click together. */
    private int x;
    private int y;
    private int w;
    private int h;
    private int switchY;

    RankingPanel() {
        // Choice 0 sends an empty id, which means no title. Every other choice i maps to
        // titleIds[i - 1].
        titleDrop = new Dropdown(Component.translatable("spell_atlas.title.label"),
                i -> PacketDistributor.sendToServer(
                        new AtlasPayloads.SetTitle(i == 0 ? "" : titleIds.get(i - 1))));
    }

    /** Place the title controls for the pane's bounds (screen-absolute). */
    void layout(int paneX, int paneY, int paneW, int paneH, int screenHeight) {
        x = paneX;
        y = paneY;
        w = paneW;
        h = paneH;
        titleDrop.setBounds(paneX + 50, paneY + 2, paneW - 54, 14, screenHeight);
    }

    /** Pull the owner's title list into the dropdown when it changes; the
     *  snapshot is compared by identity. */
    void update() {
        AtlasPayloads.Titles titles = ClientAtlas.titles();
        if (titles == shownTitles) {
            return;
        }
        shownTitles = titles;
        titleIds.clear();
        titleIds.addAll(titles.earned());
        List<Component> options = new ArrayList<>();
        options.add(Component.translatable("spell_atlas.title.none"));
        titleIds.forEach(id -> options.add(Titles.name(id).withStyle(ChatFormatting.GOLD)));
        // If the chosen id is empty or not in the earned list, indexOf gives -1, and adding 1
        // selects choice 0, "No title".
        titleDrop.setOptions(options, titleIds.indexOf(titles.chosen()) + 1);
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds, so neighbouring rows and buttons never both claim the same pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Tooltip for the title dropdown: name, bonus, requirement. */
    List<Component> titleTooltip(double mouseX, double mouseY) {
        int idx = titleDrop.hoveredOption(mouseX, mouseY);
        // Choice 0 and any out-of-range index get no tooltip.
        if (idx > 0 && idx <= titleIds.size()) {
            String id = titleIds.get(idx - 1);
            return List.of(
                    Titles.name(id).withStyle(ChatFormatting.GOLD),
                    TitleBonuses.bonus(id).copy().withStyle(ChatFormatting.GREEN),
                    TitleBonuses.requirement(id).copy().withStyle(ChatFormatting.GRAY));
        }
        // null means no tooltip to show.
        return null;
    }

    /** Draws the title controls, then the selected leaderboard view. With
     *  titles disabled the dropdown is hidden entirely, its gap included. */
    void render(GuiGraphics g, Font font, int mouseX, int mouseY) {
        // Runs every frame, which stays cheap because unchanged snapshots return at once.
        update();
        // With titles hidden the switch row moves up to y + 3.
        int cy = y + 3;
        if (titlesShown()) {
            g.drawString(font, Component.translatable("spell_atlas.title.label"), x + 4, y + 5, BookTheme.dim(), false);
            titleDrop.renderBox(g, font, mouseX, mouseY);
            cy = y + 20;
            // Status line of the equipped title: what it gives.
            String chosen = ClientAtlas.titles().chosen();
            if (!chosen.isEmpty()) {
                Component line = Component.translatable("spell_atlas.title.gives", TitleBonuses.bonus(chosen));
                g.drawString(font, font.plainSubstrByWidth(line.getString(), w - 8), x + 4, cy, BookTheme.green(), false);
                cy += 12;
            }
        }

        // View-switch buttons (a leaderboard toggle, not a general tab strip).
        switchY = cy;
        int half = w / 2;
        for (int i = 0; i < 2; i++) {
            // Button 0 is lit in the players view, button 1 in the server view.
            boolean active = (i == 1) == serverView;
            int bx = x + i * half;
            // The left button gives up one pixel as a gap, and the right one takes the rest so odd
            // widths still fill the pane. For example, w = 101 gives half = 50, a 49-wide left
            // button and a 51-wide right one.
            int bw = i == 0 ? half - 1 : w - half;
            boolean hover = inside(mouseX, mouseY, bx, cy, bw, 13);
            g.fill(bx, cy, bx + bw, cy + 13, active ? BookTheme.selected() : (hover ? BookTheme.hover() : BookTheme.box()));
            g.renderOutline(bx, cy, bw, 13, active ? BookTheme.gold() : BookTheme.line());
            g.drawCenteredString(font, Component.translatable(i == 0
                    ? "spell_atlas.ranking.players" : "spell_atlas.ranking.server"), bx + bw / 2, cy + 3, active ? BookTheme.gold() : BookTheme.text());
        }
        // 13-pixel button height plus a 6-pixel gap.
        cy += 19;

        AtlasPayloads.Ranking ranking = ClientAtlas.ranking();
        // A null ranking means none has arrived yet, so it shows as loading. A ranking that
        // arrived but is not enabled shows as disabled.
        if (ranking == null || !ranking.enabled()) {
            g.drawCenteredString(font, Component.translatable(
                    ranking == null ? "spell_atlas.ranking.loading" : "spell_atlas.ranking.disabled"),
                    x + w / 2, cy + 15, BookTheme.dim());
            return;
        }
        if (serverView) {
            renderServer(g, font, ranking.server(), cy);
        } else {
            renderPlayers(g, font, ranking, cy);
        }
    }

    /** Whether the title controls are on screen at all. */
    boolean titlesShown() {
        return ClientAtlas.titles().enabled();
    }

    /** Columns: rank + name left, spells and schools as separate right-aligned
     *  numbers so they never blur together. The own row is always shown, below
     *  the top list when needed. */
    private void renderPlayers(GuiGraphics g, Font font, AtlasPayloads.Ranking ranking, int cy) {
        int left = x + 4;
        int right = x + w - 4;
        //   #  player            spells  schools
        int spellsRight = right - 52;
        g.drawString(font, Component.translatable("spell_atlas.ranking.player"), left + 20, cy, BookTheme.dim(), false);
        Component spellsHead = Component.translatable("spell_atlas.ranking.spells");
        Component schoolsHead = Component.translatable("spell_atlas.ranking.schools");
        g.drawString(font, spellsHead, spellsRight - font.width(spellsHead), cy, BookTheme.dim(), false);
        g.drawString(font, schoolsHead, right - font.width(schoolsHead), cy, BookTheme.dim(), false);
        cy += 12;
        g.fill(left, cy - 3, right, cy - 2, BookTheme.line());

        // With no player this is empty, so no top row is marked as the owner's. Names must match
        // exactly.
        String me = Minecraft.getInstance().player == null
                ? "" : Minecraft.getInstance().player.getGameProfile().getName();
        List<AtlasPayloads.Row> top = ranking.top();
        for (int i = 0; i < top.size(); i++) {
            row(g, font, i + 1, top.get(i), top.get(i).name().equals(me), left, spellsRight, right, cy);
            cy += 11;
        }
        if (top.isEmpty()) {
            g.drawString(font, Component.translatable("spell_atlas.ranking.empty"), left, cy, BookTheme.dim(), false);
            cy += 11;
        }
        // The own row is added below the list when the owner is unranked (0) or ranked below the
        // last shown row. For example, with 10 shown and ownRank 14, a "..." line and then row 14
        // are drawn.
        if (ranking.ownRank() == 0 || ranking.ownRank() > top.size()) {
            g.drawString(font, "...", left + 4, cy, BookTheme.dim(), false);
            cy += 11;
            row(g, font, ranking.ownRank(), ranking.own(), true, left, spellsRight, right, cy);
            cy += 11;
        }
        g.drawString(font, Component.translatable("spell_atlas.ranking.count", ranking.players()),
                left, cy + 6, BookTheme.dim(), false);
    }

    /** One leaderboard row. {@code rank == 0} marks an unranked own row. */
    private void row(GuiGraphics g, Font font, int rank, AtlasPayloads.Row row, boolean me,
                     int left, int spellsRight, int right, int cy) {
        // Gold, silver and bronze tints for the first three places.
        int colour = switch (rank) {
            case 1 -> BookTheme.gold();
            case 2 -> 0xFFC8C8D8;
            case 3 -> 0xFFCD8A4A;
            default -> BookTheme.dim();
        };
        String place = rank == 0 ? "-" : String.valueOf(rank);
        if (me) {
            g.fill(left - 2, cy - 2, right + 2, cy + 9, BookTheme.selected());
        }
        g.drawString(font, place, left + 14 - font.width(place), cy, colour, false);
        String name = row.title().isEmpty() ? row.name()
                : "[" + Titles.name(row.title()).getString() + "] " + row.name();
        // The name is clipped to the width from its start up to about 10 pixels before the spells
        // column's right edge.
        g.drawString(font, font.plainSubstrByWidth(name, spellsRight - left - 30),
                left + 20, cy, me ? BookTheme.gold() : BookTheme.text(), false);
        // Numbers right-aligned inside their column, so all digits line up.
        String spells = String.valueOf(row.spells());
        String schools = String.valueOf(row.schools());
        g.drawString(font, spells, spellsRight - font.width(spells), cy, BookTheme.text(), false);
        g.drawString(font, schools, right - font.width(schools), cy, BookTheme.text(), false);
    }

    private void stat(GuiGraphics g, Font font, String key, Component value, int cy) {
        int left = x + 4;
        int right = x + w - 4;
        Component label = Component.translatable(key);
        g.drawString(font, label, left, cy, BookTheme.dim(), false);
        // Clamp the value in case a translation runs long.
        String v = font.plainSubstrByWidth(value.getString(), Math.max(20, right - left - font.width(label) - 8));
        // The clipped plain string is wrapped again with the value's root style, so colour set at
        // the top level survives.
        g.drawString(font, Component.literal(v).withStyle(value.getStyle()),
                right - font.width(v), cy, BookTheme.text(), false);
    }

    private void renderServer(GuiGraphics g, Font font, AtlasPayloads.ServerView s, int cy) {
        stat(g, font, "spell_atlas.server.casts", Component.literal(StatsPanel.shortNumber(s.totalCasts())), cy);
        cy += 12;
        stat(g, font, "spell_atlas.server.discoveries", Component.literal(String.valueOf(s.discoveries())), cy);
        cy += 12;
        // An empty id means the server has no top spell, shown as "-".
        AbstractSpell top = s.topSpell().isEmpty() ? null : SpellRegistry.getSpell(s.topSpell());
        Component spellName = Component.literal("-");
        // The registry's "none" spell is also shown as "-".
        if (top != null && !(top == SpellRegistry.none())) {
            // This is the server's pick, not necessarily one I know, so render it
            // with the same safe rules as the daily: redacted if undiscovered.
            spellName = ClientAtlas.knows(top.getSpellId())
                    ? top.getDisplayName(Minecraft.getInstance().player).withStyle(SpellCard.rarity(top).getChatFormatting())
                    : Component.translatable("spell_atlas.daily.unknown", Names.school(top.getSchoolType()));
            spellName = Component.empty().append(spellName)
                    .append(" (" + StatsPanel.shortNumber(s.topSpellCasts()) + ")");
        }
        stat(g, font, "spell_atlas.server.top_spell", spellName, cy);
        cy += 12;
        Component schoolName = Component.literal("-");
        // An id that fails to parse gives null, so the school shows as "-".
        ResourceLocation rl = s.topSchool().isEmpty() ? null : ResourceLocation.tryParse(s.topSchool());
        SchoolType school = rl == null ? null : SchoolRegistry.getSchool(rl);
        if (school != null) {
            schoolName = Names.school(school).append(" (" + StatsPanel.shortNumber(s.topSchoolCasts()) + ")");
        }
        stat(g, font, "spell_atlas.server.top_school", schoolName, cy);
        cy += 12;
        Component mage = s.mage().isEmpty() ? Component.literal("-")
                : Component.literal(s.mage() + " (" + s.mageCasts() + ")").withStyle(ChatFormatting.GOLD);
        stat(g, font, "spell_atlas.server.mage", mage, cy);
    }

    /** Route a click; {@code true} when the pane consumed it. */
    boolean click(double mouseX, double mouseY) {
        // The title dropdown can open over the switch row; let it consume
        // its own clicks first so the row underneath doesn't take them.
        if (titlesShown() && titleDrop.click(mouseX, mouseY)) {
            return true;
        }
        int half = w / 2;
        // Uses switchY from the last render.
        if (inside(mouseX, mouseY, x, switchY, w, 13)) {
            // A click on the right half selects the server view, the left half the players view.
            serverView = mouseX >= x + half;
            return true;
        }
        return false;
    }
}
