package dev.zendera.spellatlas.client;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;

/**
 * A pick-one control: a box showing the picked option, and a list that opens below the box, or
 * above it when the screen has no room below. The owner draws the box with the page and the open
 * list last, so the list floats over everything.
 */
final class Dropdown {
    /** Height of one list row. */
    private static final int ROW = 12;
    /** Rows shown at most before the list scrolls. */
    private static final int MAX_ROWS = 10;

    private final Component label;
    private final IntConsumer onPick;
    private List<Component> options = List.of();
    private int picked;
    private boolean open;
    /** The first list row in view. */
    private int scroll;

    /** The box, as laid out by setBounds. */
    private int x, y, w, h;
    private int screenHeight;
    /** The list as placed for the current options and bounds; listX and listW follow the widest option at render. */
    private int listX, listY, listW, rows;

    /** {@code onPick} gets the index of an option the reader picks. */
    Dropdown(Component label, IntConsumer onPick) {
        this.label = label;
        this.onPick = onPick;
    }

    /** What the control chooses; the box itself shows only the picked option. */
    Component label() {
        return label;
    }

    /** Replaces the options, with the one at {@code selected} picked; the callback is not called. */
    void setOptions(List<Component> options, int selected) {
        this.options = List.copyOf(options);
        // An index outside the list picks the first option.
        picked = selected >= 0 && selected < this.options.size() ? selected : 0;
        place();
    }

    void setBounds(int x, int y, int w, int h, int screenHeight) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.screenHeight = screenHeight;
        place();
    }

    /**
     * Places the list: below the box when all its rows fit there, else above when they fit there,
     * else on the roomier side with as many rows as fit (at least one).
     */
    private void place() {
        int wanted = Math.min(options.size(), MAX_ROWS);
        // 2 px for the list's outline, top and bottom.
        int below = (screenHeight - (y + h) - 2) / ROW;
        int above = (y - 2) / ROW;
        boolean down = wanted <= below || (wanted > above && below >= above);
        rows = Math.max(1, Math.min(wanted, down ? below : above));
        listY = down ? y + h : y - rows * ROW - 2;
        // Box-wide until the next renderList measures the options.
        listX = x;
        listW = w;
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    private int maxScroll() {
        return Math.max(0, options.size() - rows);
    }

    boolean isOpen() {
        return open;
    }

    void close() {
        open = false;
    }

    /** Whether the pointer is over the box. */
    boolean hovered(double mouseX, double mouseY) {
        return inside(mouseX, mouseY, x, y, w, h);
    }

    /** The option under the pointer in the open list, or -1. */
    int hoveredOption(double mouseX, double mouseY) {
        if (!open || !inside(mouseX, mouseY, listX, listY + 1, listW, rows * ROW)) return -1;
        int i = scroll + (int) ((mouseY - listY - 1) / ROW);
        return i < options.size() ? i : -1;
    }

    /** Draws the box: the picked option, cut to fit, and the open/closed glyph. */
    void renderBox(GuiGraphics g, Font font, int mouseX, int mouseY) {
        boolean hover = hovered(mouseX, mouseY);
        g.fill(x, y, x + w, y + h, hover || open ? BookTheme.selected() : BookTheme.box());
        g.renderOutline(x, y, w, h, hover || open ? BookTheme.gold() : BookTheme.line());
        if (!options.isEmpty()) {
            Component shown = options.get(picked);
            g.drawString(font, font.plainSubstrByWidth(shown.getString(), w - 12), x + 3, y + (h - 8) / 2,
                    colour(shown), false);
        }
        // The glyph points the way the list opens, 9 px in from the right edge.
        g.drawString(font, listY < y ? "\u25B2" : "\u25BC", x + w - 9, y + (h - 8) / 2,
                hover || open ? BookTheme.gold() : BookTheme.dim(), false);
    }

    /** Draws the open list over everything drawn before it; nothing when closed. */
    void renderList(GuiGraphics g, Font font, int mouseX, int mouseY) {
        if (!open) return;
        // At least as wide as the box, wider when an option needs it, kept on the screen.
        int widest = 0;
        for (Component o : options) widest = Math.max(widest, font.width(o));
        listW = Math.max(w, widest + 10);
        listX = Math.max(0, Math.min(x, g.guiWidth() - listW));
        int listH = rows * ROW + 2;
        g.pose().pushPose();
        // Lifted above item icons drawn on the page; tooltips go higher still.
        g.pose().translate(0, 0, 400);
        g.fill(listX, listY, listX + listW, listY + listH, BookTheme.box());
        g.renderOutline(listX, listY, listW, listH, BookTheme.gold());
        int hover = hoveredOption(mouseX, mouseY);
        for (int r = 0; r < rows && scroll + r < options.size(); r++) {
            int i = scroll + r;
            int ry = listY + 1 + r * ROW;
            if (i == hover) g.fill(listX + 1, ry, listX + listW - 1, ry + ROW, BookTheme.hover());
            if (i == picked) {
                g.fill(listX + 1, ry, listX + listW - 1, ry + ROW, BookTheme.selected());
                // A gold bar on the left marks the picked option.
                g.fill(listX + 1, ry, listX + 3, ry + ROW, BookTheme.gold());
            }
            g.drawString(font, font.plainSubstrByWidth(options.get(i).getString(), listW - 10), listX + 5, ry + 2,
                    colour(options.get(i)), false);
        }
        if (maxScroll() > 0) {
            // The thumb is sized to the visible fraction, at least 4 px, and travels the list's
            // inner height as scroll runs from 0 to its maximum.
            int track = rows * ROW;
            int barH = Math.max(4, track * rows / options.size());
            int barY = listY + 1 + (track - barH) * scroll / maxScroll();
            g.fill(listX + listW - 3, barY, listX + listW - 1, barY + barH, BookTheme.line());
        }
        g.pose().popPose();
    }

    /**
     * Routes a click: a closed box opens; in an open list an option is picked and the list
     * closes, and any other click just closes it. {@code true} when the click landed on the box or
     * the list.
     */
    boolean click(double mouseX, double mouseY) {
        if (!open) {
            if (!hovered(mouseX, mouseY) || options.isEmpty()) return false;
            open = true;
            // Opens with the picked option in view, near the middle when the list scrolls.
            scroll = Mth.clamp(picked - rows / 2, 0, maxScroll());
            return true;
        }
        int i = hoveredOption(mouseX, mouseY);
        open = false;
        if (i >= 0) {
            // Picking the option already picked changes nothing, so the owner is not called.
            if (i != picked) {
                picked = i;
                onPick.accept(i);
            }
            return true;
        }
        return hovered(mouseX, mouseY);
    }

    /** The wheel over the open list (or its box) moves the list a row per notch. */
    void scroll(double mouseX, double mouseY, double scrollY) {
        if (!open) return;
        if (!hovered(mouseX, mouseY) && !inside(mouseX, mouseY, listX, listY, listW, rows * ROW + 2)) return;
        // Wheel up (positive) scrolls towards the top.
        scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, maxScroll());
    }

    /** The option's own colour (a rarity, a title's gold), or the theme's text colour. */
    private static int colour(Component option) {
        TextColor c = option.getStyle().getColor();
        // TextColor's value has no alpha byte, so it is forced opaque.
        return c == null ? BookTheme.text() : 0xFF000000 | c.getValue();
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open rect: the right and bottom edges are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
