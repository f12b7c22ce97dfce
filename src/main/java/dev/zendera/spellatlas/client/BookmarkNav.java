package dev.zendera.spellatlas.client;

import dev.zendera.arcaneframework.codex.client.CodexTheme;
import dev.zendera.arcaneframework.codex.client.ui.CodexTabs;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The strip of bookmarks hung off the left edge of the open book, one per group of pages. Each bookmark shows the icon of its group's
 * first page and names the group only in its tooltip.
 *
 * <p>Clicking one returns to the page last opened in that group.
 */
final class BookmarkNav {
    static final int BOOKMARK_W = 20;
    static final int BOOKMARK_H = 24;
    static final int BOOKMARK_STEP = 28;

    private static ResourceLocation sprite(String name) {
        return ResourceLocation.fromNamespaceAndPath("spell_atlas", name);
    }

    private final List<TocPanel.Entry> entries;
    private final int[] groupStart;
    private final String[] groupKeys;
    private final int[] remembered;
    private int bookX, bookY;

    BookmarkNav(List<TocPanel.Entry> entries, int[] groupStart, String[] groupKeys) {
        this.entries = entries;
        this.groupStart = groupStart;
        this.groupKeys = groupKeys;
        // Each group starts by reopening its own first page.
        this.remembered = groupStart.clone();
    }

    void layout(int bookX, int bookY) {
        this.bookX = bookX;
        this.bookY = bookY;
    }

    /** The pill labels of every page in the group that holds the given tab. */
    List<Component> pillLabels(int tabIndex) {
        int g = groupOf(tabIndex);
        List<Component> out = new ArrayList<>();
        for (int i = groupStart[g]; i < groupEnd(g); i++) out.add(entries.get(i).pill());
        return out;
    }

    /** The first page of the group that holds a tab. */
    int pillFirst(int tabIndex) {
        return groupStart[groupOf(tabIndex)];
    }

    int groupOf(int tabIndex) {
        int g = 0;
        // Expects groupStart ascending and picks the last group starting at or before the tab. A
        // tab before every start falls in group 0.
        for (int k = 0; k < groupStart.length; k++) if (groupStart[k] <= tabIndex) g = k;
        return g;
    }

    private int groupEnd(int g) {
        // The last group runs to the end of the entries.
        return g + 1 < groupStart.length ? groupStart[g + 1] : entries.size();
    }

    /** Remembers the tab as the last page opened in its group, which its bookmark reopens. */
    void select(int tabIndex) {
        remembered[groupOf(tabIndex)] = tabIndex;
    }

    private int bookmarkY(int g) {
        return bookY + g * BOOKMARK_STEP;
    }

    /**
     * The page a click at this point opens - the last page opened in that bookmark's group - or -1 when no bookmark is there.
     */
    int at(double mx, double my, int selected) {
        for (int g = 0; g < groupStart.length; g++) {
            int y = bookmarkY(g);
            // The hit area spans bookX-24 to bookX+1 for every bookmark, covering the wider open
            // one.
            if (mx < bookX - BOOKMARK_W - 4 || mx >= bookX + 2 || my < y || my >= y + BOOKMARK_H) continue;
            return remembered[g];
        }
        return -1;
    }

    /**
     * Draws the bookmarks; the one for the group of the selected page sticks out further and is outlined.
     *
     * @return the tooltip for the bookmark under the cursor, or null
     */
    @Nullable Component render(GuiGraphics g, Font f, int selected, int mx, int my) {
        CodexTheme t = NightTheme.current();
        Component tip = null;
        int open = groupOf(selected);
        for (int k = 0; k < groupStart.length; k++) {
            boolean on = k == open;
            int y = bookmarkY(k);
            // Same bounds as at(), so the tooltip matches what a click hits.
            boolean hover = mx >= bookX - BOOKMARK_W - 4 && mx < bookX + 2 && my >= y && my < y + BOOKMARK_H;
            int w = BOOKMARK_W + (on ? 3 : 0);
            // The right edge stays at bookX+1, so the open bookmark's extra 3 pixels stick out to
            // the left.
            int sx = bookX + 1 - w;
            if (on) {
                // A glow in the frame colour behind the open group's bookmark.
                BookFx.bookmarkGlow(g, sx, y, w, BOOKMARK_H, t.frame() & 0xFFFFFF);
            }
            // Black edge, then a gradient fill: the theme background when open, the idle tab colours otherwise.
            g.fill(sx, y, sx + w, y + BOOKMARK_H, -16777216);
            g.fillGradient(sx + 1, y + 1, sx + w, y + BOOKMARK_H - 1,
                    on ? t.bg1() : CodexTabs.idleTop(t),
                    on ? t.bg2() : CodexTabs.idleBottom(t));
            if (on) g.renderOutline(sx, y, w, BOOKMARK_H, t.frame());
            TocPanel.Entry e = entries.get(groupStart[k]);
            // Centres the 16-pixel icon: offset 2 when idle, 3 when open (7 / 2 rounds down).
            BookIcons.draw(g, e.item(), e.icon(), sx + (w - 16) / 2, y + 4);
            // Bookmarks don't overlap, so at most one sets the tooltip.
            if (hover) tip = Component.translatable("spell_atlas.toc." + groupKeys[k]);
        }
        return tip;
    }
}
