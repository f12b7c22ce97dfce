// Stand-in for Arcane Framework (dev.zendera.arcaneframework), not served by any registry: small pixel icons the codex draws in one colour.
package dev.zendera.arcaneframework.codex.client.ui;

import net.minecraft.client.gui.GuiGraphics;

public enum Glyph {
    BOOK_OPEN(
            ".##...##.",
            "#..#.#..#",
            "#..#.#..#",
            "#..#.#..#",
            "#..#.#..#",
            ".##.#.##.",
            "....#...."),
    BOOKS(
            "##.##.#..",
            "##.##.##.",
            "##.##..##",
            "##.##..##",
            "##.##.##.",
            "##.##.##.",
            "#########");

    private final String[] rows;

    Glyph(String... rows) {
        this.rows = rows;
    }

    public int width() {
        return rows[0].length();
    }

    public int height() {
        return rows.length;
    }

    /** Draws the glyph at x, y, each pixel scale by scale, in the colour. */
    public void draw(GuiGraphics g, int x, int y, int scale, int color) {
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length(); col++) {
                if (rows[row].charAt(col) != '#') continue;
                int px = x + col * scale;
                int py = y + row * scale;
                g.fill(px, py, px + scale, py + scale, color);
            }
        }
    }
}
