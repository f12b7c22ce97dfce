package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The atlas page's left-hand table of contents: a scrollable list of sections,
 * optionally split into groups with headings.
 */
final class TocPanel {

    /** One clickable row; a non-null group starts a new group headed by it. */
    record Entry(Component name, Component pill, ResourceLocation icon,
            @Nullable Component group, @Nullable String item) {}

    /**
     * Height of one row, in pixels. It is also the scroll step unit.
     */
    private static final int ROW = 18;
    /** Height of a group heading above its first row. */
    private static final int HEAD = 18;

    private final List<Entry> entries;
    private int x, y, w, h, scroll;
    private boolean compact;

    TocPanel(List<Entry> entries) {
        this.entries = entries;
    }

    /** Position the panel. In compact mode the list is icons only. */
    void layout(int x, int y, int w, int h, boolean compact) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.compact = compact;
        this.scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    /** Top of row i inside the content, group heads included. */
    private int rowTop(int i) {
        // Walks from the top every call. A group head adds HEAD, or 7px in compact mode except
        // before the first row. With groups at entries 0 and 2, rowTop(2) is 18+18+18+18 = 72
        // normally and 0+18+18+7 = 43 compact.
        int t = 0;
        for (int k = 0; k <= i; k++) {
            if (entries.get(k).group() != null) t += compact ? (k == 0 ? 0 : 7) : HEAD;
            if (k < i) t += ROW;
        }
        return t;
    }

    private int content() {
        // The bottom of the last row. Empty lists have no content, and maxScroll stays 0.
        return entries.isEmpty() ? 0 : rowTop(entries.size() - 1) + ROW;
    }

    private int maxScroll() {
        return Math.max(0, content() - h);
    }

    boolean scroll(double mx, double my, double dy) {
        if (mx < x || mx >= x + w || my < y || my >= y + h) return false;
        // Each wheel notch moves two rows whatever its magnitude, and up (positive dy) scrolls
        // toward the top. This returns true inside the panel even at a limit, so the event is
        // consumed.
        scroll = Mth.clamp(scroll - (int) Math.signum(dy) * ROW * 2, 0, maxScroll());
        return true;
    }

    /** The entry under the cursor, or -1 for a miss or a group head. */
    int at(double mx, double my) {
        // Group heading space lies above each row's top, so hits there fall between rows and give
        // -1.
        if (mx < x || mx >= x + w || my < y || my >= y + h) return -1;
        for (int i = 0; i < entries.size(); i++) {
            int ry = y + rowTop(i) - scroll;
            if (my >= ry && my < ry + ROW) return i;
        }
        return -1;
    }

    /** Render, returning the hovered name for the page's list-wide tooltip. */
    @Nullable
    Component render(GuiGraphics g, Font font, int selected, int mx, int my) {
        int hover = at(mx, my);
        // The scissor starts 4px left of the panel so the selected row's gold marker at x - 3 is
        // not cut off.
        g.enableScissor(x - 4, y, x + w, y + h);
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            int ry = y + rowTop(i) - scroll;
            // Rows more than a row outside the window are skipped. Partly visible ones are drawn
            // and clipped.
            if (ry + ROW < y || ry - ROW > y + h) continue;
            if (e.group() != null) {
                if (compact) {
                    // No divider before the first row, matching the 0px gap rowTop gives it.
                    if (i > 0) {
                        g.fill(x + 3, ry - 4, x + w - 3, ry - 3, BookTheme.line());
                    }
                } else {
                    // The heading is drawn into the HEAD space rowTop reserved above this row.
                    int hy = ry - HEAD + 5;
                    g.drawString(font, e.group(), x + 3, hy, BookTheme.gold(), false);
                    int lx = x + 3 + font.width(e.group()) + 5;
                    g.fill(lx, hy + 4, x + w - 3, hy + 5, 0xFF7A5A2E);
                }
            }
            boolean open = i == selected;
            if (open) {
                g.fill(x + 2, ry, x + w - 2, ry + ROW, BookTheme.selected());
                g.fill(x - 3, ry - 1, x + 1, ry + ROW + 1, BookTheme.gold());
            } else if (i == hover) {
                g.fill(x + 2, ry, x + w - 2, ry + ROW, BookTheme.hover());
            }
            // Shader colour is global state, so it is reset right after the icon. Otherwise the
            // tint would bleed into later drawing.
            if (!open && i != hover) RenderSystem.setShaderColor(0.8f, 0.8f, 0.85f, 1f);
            BookIcons.draw(g, e.item(), e.icon(), compact ? x + (w - 16) / 2 : x + 5, ry + 1);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            if (!compact) {
                g.drawString(font, e.name(), x + 26, ry + 5,
                        open ? BookTheme.gold() : (i == hover ? BookTheme.text() : BookTheme.dim()), false);
            }
        }
        g.disableScissor();
        // A quiet scroll cue, so a short window does not look like the whole list.
        if (scroll < maxScroll()) {
            g.drawString(font, "\u25BC", x + w - 10, y + h - 9, BookTheme.gold(), false);
        }
        // Only compact mode returns a name, since there the names are not drawn beside the icons.
        return compact && hover >= 0 ? entries.get(hover).name() : null;
    }
}
