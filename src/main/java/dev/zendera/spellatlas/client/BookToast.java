package dev.zendera.spellatlas.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws the background of the book's toasts: a cover with a dark gold outline, an accent-coloured spine, a corner glow and a
 * one-time glint.
 */
final class BookToast {
    static final int COVER = 0xF01A1026;
    static final int GOLD_DARK = 0xFF8C6A28;

    private BookToast() {
    }

    static void background(GuiGraphics g, int w, int h, int cover, int accent, long ms) {
        // The cover, with its corner pixels left out.
        g.fill(1, 0, w - 1, h, cover);
        g.fill(0, 1, w, h - 1, cover);
        // Dark gold outline and a gold line along the top.
        g.renderOutline(1, 1, w - 2, h - 2, GOLD_DARK);
        g.fill(2, 2, w - 2, 3, BookTheme.gold());
        // The accent colour marks the spine edge and glows around the icon corner.
        g.fill(2, 2, 5, h - 2, 0xFF000000 | accent);
        for (int r = 12; r > 0; r -= 3) {
            // r runs 12, 9, 6, 3, so alpha rises from 19 to 52. The squares nest, so the glow
            // builds up towards the icon corner.
            int a = (int) (48.0F * (1.0F - r / 13.0F)) + 16;
            g.fill(16 - r, 16 - r, 16 + r, 16 + r, a << 24 | accent & 0xFFFFFF);
        }
        // A single glint sweeps across the toast during its first 900 ms.
        if (ms < 900L) {
            // Sweeps from 20 pixels left of the toast to 20 past its right edge, so the band
            // enters and leaves fully hidden.
            int x = (int) (ms / 900.0F * (w + 40)) - 20;
            for (int d = -6; d <= 6; d++) {
                int col = x + d;
                // Keeps the glint inside the outline. Alpha falls from 80 at the centre to 11 at
                // the band's ends.
                if (col > 2 && col < w - 2) {
                    int a = (int) (80.0F * (1.0F - Math.abs(d) / 7.0F));
                    g.fill(col, 3, col + 1, h - 2, a << 24 | 0xFFFFFF);
                }
            }
        }
    }
}
