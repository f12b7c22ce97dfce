/*
 * Filters the client's known spells and the guide pages by the typed text, and opens the chosen
 * hit in the atlas screen. Each edit runs update, which rebuilds the shared hits list and resets
 * the selection. Render, keyPressed and mouseClicked all read that list with the same row layout:
 * rows of ROW pixels starting 36 below the panel top. So the row drawn at a position is the one a
 * click there opens. Spells are collected before pages, so pages only fill the slots that spells
 * leave free under MAX.
 */
package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.zendera.spellatlas.AtlasSpells;
import dev.zendera.spellatlas.ClientAtlas;
import dev.zendera.spellatlas.Mastery;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Tiny spotlight-style search: a text box near the top of the screen,
 * showing matching known spells and guide pages live as you type. Enter
 * opens the selected hit, a click opens the one under the mouse.
 */
public final class QuickSearchScreen extends Screen {

    private static final int W = 240;
    private static final int ROW = 18;
    /**
     * Cap on spell and page hits together; update stops adding once the list reaches it.
     */
    private static final int MAX = 8;

    private record Hit(AbstractSpell spell, Guide.Page page) {
    }

    /**
     * Pages are loaded once, when the screen is built, and reused for every query.
     */
    private final List<Guide.Page> pages = Guide.load();
    private final List<Hit> hits = new ArrayList<>();
    private EditBox box;
    /**
     * Index into hits of the row that Enter opens; update resets it to 0.
     */
    private int selected;
    private int left;
    private int top;

    public QuickSearchScreen() {
        super(Component.translatable("spell_atlas.search.title"));
    }

    @Override
    protected void init() {
        // Centres the panel horizontally and places it a quarter of the way down; a width of 480
        // gives left = (480 - 240) / 2 = 120.
        left = (width - W) / 2;
        top = height / 4;
        box = new EditBox(font, left + 6, top + 18, W - 12, 14,
                Component.translatable("spell_atlas.search.hint"));
        box.setHint(Component.translatable("spell_atlas.search.hint").withStyle(ChatFormatting.DARK_GRAY));
        // Each edit of the box re-runs update, so hits always match the current text.
        box.setResponder(v -> update());
        addRenderableWidget(box);
        setInitialFocus(box);
        // Runs once here so the list and selection are set before the first frame.
        update();
    }

    private void update() {
        hits.clear();
        selected = 0;
        // Lower-cased with the root locale on both sides, so matching is a case-insensitive
        // substring test.
        String q = box.getValue().trim().toLowerCase(Locale.ROOT);
        // A blank query gives no hits; the player is also required because spell display names are
        // built for it.
        if (q.isEmpty() || minecraft == null || minecraft.player == null) {
            return;
        }
        for (AbstractSpell s : AtlasSpells.all()) {
            if (hits.size() >= MAX) {
                break;
            }
            // Only spells the client records as known are offered, so undiscovered names never
            // appear as results.
            if (ClientAtlas.knows(s.getSpellId())
                    && s.getDisplayName(minecraft.player).getString()
                    .toLowerCase(Locale.ROOT).contains(q)) {
                hits.add(new Hit(s, null));
            }
        }
        for (Guide.Page page : pages) {
            if (hits.size() >= MAX) {
                break;
            }
            if (page.title().getString().toLowerCase(Locale.ROOT).contains(q)) {
                hits.add(new Hit(null, page));
            }
        }
    }

    private void open(Hit hit) {
        // Update builds each hit with exactly one of spell or page set, so a null spell means a
        // page hit.
        minecraft.setScreen(hit.spell() != null
                ? AtlasScreen.spell(hit.spell())
                : AtlasScreen.guide(hit.page().id()));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Keeps room for at least one row so the empty message fits; 3 hits give 40 + 3 * 18 = 94
        // pixels.
        int h = 40 + Math.max(1, hits.size()) * ROW;
        g.fill(left, top, left + W, top + h, BookTheme.bg(240));
        g.renderOutline(left, top, W, h, BookTheme.gold());
        g.drawString(font, title, left + 6, top + 6, BookTheme.gold(), false);
        // The edit box is drawn after the background fill so it sits on top of it.
        super.render(g, mouseX, mouseY, partialTick);

        int y = top + 36;
        if (hits.isEmpty()) {
            // An empty box shows the start prompt, while a query with no matches shows the
            // no-results line.
            g.drawString(font, Component.translatable(box.getValue().isBlank()
                            ? "spell_atlas.search.start" : "spell_atlas.search.none"),
                    left + 8, y + 4, BookTheme.dim(), false);
            return;
        }
        for (int i = 0; i < hits.size(); i++) {
            Hit hit = hits.get(i);
            boolean hover = mouseX >= left && mouseX < left + W
                    && mouseY >= y && mouseY < y + ROW;
            // Both the keyboard selection and the row under the mouse are highlighted, so two rows
            // can be lit at once.
            if (i == selected || hover) {
                g.fill(left + 2, y, left + W - 2, y + ROW, BookTheme.selected());
            }
            if (hit.spell() != null) {
                AbstractSpell s = hit.spell();
                GuidePanel.drawSpell(g, s, left + 6, y + 1, true);
                g.drawString(font, s.getDisplayName(minecraft.player)
                        .withStyle(SpellCard.rarity(s).getChatFormatting()),
                        left + 26, y + 5, BookTheme.text(), false);
                int rank = Mastery.rank(ClientAtlas.casts(s.getSpellId()), ClientAtlas.thresholds());
                // The mastery numeral is added only from rank 1 up; rank 0 shows the school alone.
                String extra = Names.school(s.getSchoolType()).getString()
                        + (rank > 0 ? "  " + Mastery.roman(rank) : "");
                g.drawString(font, extra, left + W - 6 - font.width(extra), y + 5, BookTheme.dim(), false);
            } else {
                PageIcons.draw16(g, hit.page().icon(), left + 6, y + 1);
                g.drawString(font, hit.page().title(), left + 26, y + 5, BookTheme.text(), false);
                Component tag = Component.translatable("spell_atlas.search.page");
                g.drawString(font, tag, left + W - 6 - font.width(tag), y + 5, BookTheme.dim(), false);
            }
            y += ROW;
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        switch (keyCode) {
            case InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> {
                if (!hits.isEmpty()) {
                    open(hits.get(selected));
                }
                return true;
            }
            case InputConstants.KEY_DOWN -> {
                // Clamps to the last hit; with no hits the bound is max(0, -1) = 0, so the
                // selection stays 0.
                selected = Math.min(selected + 1, Math.max(0, hits.size() - 1));
                return true;
            }
            case InputConstants.KEY_UP -> {
                selected = Math.max(0, selected - 1);
                return true;
            }
            // Other keys go to the base handling, which passes them to the focused edit box.
            default -> {
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Must use the same start and row height as render, or clicks would open the wrong row.
        int y = top + 36;
        for (Hit hit : hits) {
            if (mouseX >= left && mouseX < left + W && mouseY >= y && mouseY < y + ROW) {
                open(hit);
                return true;
            }
            y += ROW;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the search is open.
        return false;
    }
}
