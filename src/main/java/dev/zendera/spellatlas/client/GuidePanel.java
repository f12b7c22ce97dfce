/*
 * Draws one guide page into a scrollable right-hand pane and answers clicks and hovers from that
 * same drawing pass. render clears the inherited hit lists (clicks, spellIcons, pageTip) and
 * records the pane bounds. It then advances the smooth scroll, draws the title and rule, and hands
 * the running y coordinate to the drawer chosen by the page kind. Each drawer returns the y below
 * its content, which gives the content height used for the scrollbar and the next frame's scroll
 * clamp. click reuses the rectangles recorded by the most recent render, so render must run first.
 */
package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.ClientAtlas;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The right pane: a scrollable page renderer. Every page body is drawn into
 *  the pane inside a scissor. Hit rects are recorded as we go, so clicks and
 *  tooltips come from the exact same pass the page was drawn with. */
final class GuidePanel extends GuideWorld {
    interface Nav {
        void openSchool(SchoolType school);
        void openSpell(AbstractSpell spell);
        void openPage(String id);
    }

    /**
     * Animated scroll offset: scroll wheel input moves the target, and update() returns the offset
     * to draw with this frame.
     */
    private final Smooth scroll = new Smooth();
    /**
     * Unscrolled height of the last drawn page, title included. It is measured after drawing, so
     * each frame clamps scrolling with the previous frame's height.
     */
    private int contentH;

    GuidePanel(Nav nav, ItemIcons icons) {
        super(nav, icons);
    }

    void resetScroll() {
        scroll.snap(0);
    }

    /**
     * Adds to the target rather than the current offset, so several wheel ticks build up before
     * the animation catches up. Out-of-range targets are clamped on the next render.
     */
    void scroll(int pixels) {
        scroll.target(scroll.target() + pixels);
    }

    /** Draws the whole page into the pane; returns the hover tooltip at the pointer. */
    List<Component> render(GuiGraphics g, Font font, Player player, Guide.Page page,
                           int x, int y, int w, int h, int mouseX, int mouseY) {
        // Hit data is rebuilt every frame so clicks and tooltips match the positions just drawn,
        // including the current scroll offset.
        clicks.clear();
        spellIcons.clear();
        pageTip = null;
        treeHidden();
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        paneX = x;
        paneY = y;
        paneW = w;
        paneH = h;

        // Largest offset is the overflow plus 6 px of bottom slack; for example, contentH 300 and
        // h 200 give 106.
        scroll.clamp(contentH - h + 6);
        int off = scroll.update();

        int px = x + 6;
        // Width is reduced by 14 (6 left padding plus room on the right) so text stays clear of
        // the scrollbar drawn at x + w - 3.
        int pw = w - 14;
        g.enableScissor(x, y, x + w, y + h);
        // Everything is drawn shifted up by the offset, and the scissor hides whatever falls
        // outside the pane.
        int cy = y + 5 - off;
        g.drawString(font, page.title(), px, cy, BookTheme.gold(), false);
        cy += 11;
        g.fill(px, cy, px + pw, cy + 1, BookTheme.line());
        cy += 6;

        // Each page drawer takes the current y and returns the y just below what it drew.
        cy = switch (page.kind()) {
            case JSON -> json(g, font, page, px, cy, pw, mouseX, mouseY);
            case SCHOOL -> school(g, font, player, page.school(), px, cy, pw, mouseX, mouseY);
            case NEXT -> next(g, font, player, px, cy, pw, mouseX, mouseY);
            case CHALLENGES -> challenges(g, font, px, cy, pw, false);
            case DAILY -> challenges(g, font, px, cy, pw, true);
            case PACKGOALS -> packGoals(g, font, px, cy, pw);
            case PERKS -> perkList(g, font, px, cy, pw, mouseX, mouseY);
            case CARDS -> cards(g, font, player, px, cy, pw, mouseX, mouseY);
            case TITLES -> titles(g, font, px, cy, pw, mouseX, mouseY);
            case REWARDS -> rewards(g, font, px, cy, pw, mouseX, mouseY);
            case AFFINITY -> affinity(g, font, px, cy, pw, mouseX, mouseY);
            case CONTRACTS -> contracts(g, font, player, px, cy, pw);
            case ANOMALIES -> {
                lastMouseX = mouseX;
                lastMouseY = mouseY;
                yield anomalies(g, font, player, px, cy, pw);
            }
            case DUELS -> duels(g, font, px, cy, pw);
            case NEMESES -> nemeses(g, font, player, px, cy, pw);
            // SHOP pages must carry a decimal integer in extra(), otherwise parseInt throws.
            case SHOP -> shop(g, font, Integer.parseInt(page.extra()), px, cy, pw, mouseX, mouseY);
            case SLOTS -> slots(g, font, px, cy, pw, mouseX, mouseY);
            case COSMETICS -> cosmetics(g, font, px, cy, pw, mouseX, mouseY);
            case HUNTER -> hunterList(g, font, px, cy, pw, mouseX, mouseY);
            case TREE -> tree(g, font, px, cy, pw, mouseX, mouseY);
            case RUMOURS -> rumours(g, font, px, cy, pw, mouseX, mouseY);
        };
        g.disableScissor();

        // Adds the offset back to get the unscrolled height; for example, y 40, off 20 and final
        // cy 320 give 300.
        contentH = cy + off - y;
        if (contentH > h) { // scrollbar
            // Thumb size is proportional to the visible fraction, with a minimum of 12 px. With h
            // 200 and contentH 400, barH is 100; at off 103 of a 206 maximum, barY is y + 100 *
            // 103 / 206 = y + 50.
            int barH = Math.max(12, h * h / contentH);
            // Math.max(1, ...) keeps the divisor positive when the overflow is tiny.
            int barY = y + (h - barH) * off / Math.max(1, contentH - h + 6);
            g.fill(x + w - 3, barY, x + w - 1, barY + barH, BookTheme.line());
        }

        // Tooltip priority: the pointer must be inside the pane, then the page's own tip wins,
        // then item icons, then 16x16 spell icons in drawing order.
        if (!inside(mouseX, mouseY, x, y, w, h)) return null;
        if (pageTip != null) return pageTip;
        List<Component> tip = icons.tooltip(mouseX, mouseY);
        if (tip != null) return tip;
        for (SpellIcon s : spellIcons)
            if (inside(mouseX, mouseY, s.x(), s.y(), 16, 16)) return spellTooltip(s.spell());
        return null;
    }

    /** Tooltip for a spell icon: name (or unknown), rarity, sources and a hint. */
    static List<Component> spellTooltip(AbstractSpell spell) {
        // Whether the spell is known decides the name line and the hint colour. Rarity and sources
        // are shown either way.
        boolean known = ClientAtlas.knows(spell.getSpellId());
        var lines = new ArrayList<Component>();
        lines.add(known
                ? spell.getDisplayName(Minecraft.getInstance().player)
                        .withStyle(SpellCard.rarity(spell).getChatFormatting())
                : Component.translatable("spell_atlas.screen.unknown").withStyle(ChatFormatting.DARK_GRAY));
        lines.add(SpellCard.rarity(spell).getDisplayName()
                .copy().withStyle(SpellCard.rarity(spell).getChatFormatting()));
        lines.add(SpellSources.summary(spell));
        lines.add(Component.translatable(known ? "spell_atlas.screen.known_click"
                : "spell_atlas.screen.hint")
                .withStyle(known ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        return lines;
    }

    // ---------------------------------------------------------------------------------------------------- pages

    private int json(GuiGraphics g, Font f, Guide.Page page, int px, int y, int w, int mx, int my) {
        // Content elements stack top to bottom. An unrecognised type draws nothing and leaves y
        // unchanged.
        for (var e : page.content()) {
            switch (e.type()) {
                case "heading" -> y = heading(g, f, Guide.text(e.text()), px, y, w);
                case "text" -> y = paragraph(g, f, Guide.text(e.text()), px, y, w, BookTheme.text());
                case "items" -> {
                    // Entries that resolve to empty stacks are dropped. An empty row reports 0
                    // height and adds no 4 px gap.
                    List<ItemStack> stacks = e.items().stream().map(ItemIcons::stack).filter(s -> !s.isEmpty()).toList();
                    int used = icons.row(g, f, stacks, px, y, w);
                    y += used == 0 ? 0 : used + 4;
                }
                case "spells" -> y = spellList(g, f, e.items(), px, y, w);
                case "thresholds" -> y = thresholds(g, f, px, y, w);
                case "mastery_progress" -> y = masteryProgress(g, f, px, y, w, mx, my);
                case "reactions" -> y = reactions(g, f, px, y, w);
                case "set" -> y = gearSet(g, f, e.text(), px, y, w);
                case "knowledge" -> y = knowledge(g, f, px, y, w);
                case "magnet" -> y = magnetCard(g, f, px, y, w);
                case "keybinds" -> y = keybinds(g, f, px, y, w);
                case "addons" -> y = addons(g, f, px, y, w);
                case "recipe" -> y = recipe(g, f, e.text(), px, y, w);
                case "inks" -> y = inks(g, f, px, y, w, mx, my);
                case "focuses" -> y = focuses(g, f, px, y, w, mx, my);
                default -> {}
            }
        }
        return y;
    }

    // ---------------------------------------------------------------------------------------------------- input

    /** Handles a click inside the pane; returns whether it was consumed. */
    boolean click(double mx, double my, int button) {
        // Clicks outside the pane are not consumed. Item icons get the first chance, then the
        // first recorded rectangle that contains the point runs its action.
        if (!inside(mx, my, paneX, paneY, paneW, paneH)) return false;
        if (icons.click(mx, my, button)) return true;
        for (Click c : clicks)
            if (inside(mx, my, c.x(), c.y(), c.w(), c.h())) {
                c.action().run();
                return true;
            }
        return false;
    }
}
