package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.ClientConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Night-mode effects for the book. Nothing is drawn unless the book is in night mode and the
 * effect level is not {@link ClientConfig.BookEffects#OFF}; the animated effects need
 * {@link ClientConfig.BookEffects#FULL}.
 */
public final class BookFx {
    /** Number of rising motes over the page. */
    static final int SPARKS = 24;
    /** Duration of the opening pulse, in milliseconds. */
    private static final int BURST_MS = 900;

    /** Cached per-string letter splits for {@link #title}. */
    private static final Map<String, String[]> LETTERS = new HashMap<>();

    private BookFx() {}

    /** Effects apply only in night mode with an enabled effect level. */
    static boolean on() {
        return BookTheme.night() && BookTheme.effects() != ClientConfig.BookEffects.OFF;
    }

    /** FULL-only effects. */
    static boolean full() {
        return BookTheme.night() && BookTheme.effects() == ClientConfig.BookEffects.FULL;
    }

    private static int alpha(int rgb, float a) {
        // The float alpha goes to 0..255 and replaces the top byte of rgb. For example, a = 0.5
        // gives 127 (0x7F); values outside [0,1] are clamped.
        return Mth.clamp((int) (a * 255f), 0, 255) << 24 | (rgb & 0x00FFFFFF);
    }

    /** A stable 24-bit hash in [0,1) - per index, so motes never re-seed. */
    static float hash(int i, int salt) {
        // Multiply and xor-shift mixing. Int overflow wraps by design, and the same (i, salt)
        // always gives the same value.
        int h = i * 0x27d4eb2d + salt * 0x165667b1;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        h *= 0x297a2d39;
        h ^= h >>> 15;
        // The low 24 bits divided by 2^24 give [0,1). The top value 0xFFFFFF gives about
        // 0.99999994, never 1.
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    /** A ring of {@code dots} 1px dots at radius {@code r}, rotated by {@code angle}. */
    private static void ring(GuiGraphics g, float cx, float cy, float r, int dots, float angle, int rgb, float a) {
        for (int i = 0; i < dots; i++) {
            double t = angle + i * (Math.PI * 2 / dots);
            int px = Math.round(cx + (float) Math.cos(t) * r);
            int py = Math.round(cy + (float) Math.sin(t) * r);
            g.fill(px, py, px + 1, py + 1, alpha(rgb, a));
        }
    }

    /** Concentric glow behind a spell icon, pulsing in FULL mode. */
    static void gemGlow(GuiGraphics g, int cx, int cy, int size, int rgb, long now) {
        if (!on()) return;
        // Outer layers are fainter.
        float pulse = full() ? 0.55f + 0.25f * (float) Math.sin(now / 420.0) : 0.6f;
        // Layer k gets alpha 0.05·pulse·(5−k). With pulse 0.6, the outer layer k=4 gets 0.03 and
        // the inner layer k=1 gets 0.12. In FULL mode pulse swings between 0.30 and 0.80.
        for (int k = 4; k >= 1; k--) {
            int r = size / 2 + k * 2;
            g.fill(cx - r, cy - r, cx + r, cy + r, alpha(rgb, 0.05f * pulse * (5 - k)));
        }
    }

    /** Two dot rings around a gem, turning at two tempos in FULL mode. */
    static void gemRings(GuiGraphics g, int cx, int cy, int size, int rgb, long now) {
        if (!on()) return;
        // Without FULL the angles stay at 0, so the rings are drawn but do not turn.
        float a = full() ? now / 2300f : 0f;
        float b = full() ? -now / 3600f : 0f;
        ring(g, cx, cy, size / 2f + 5f, 16, a, rgb, 0.85f);
        ring(g, cx, cy, size / 2f + 1f, 12, b, 0xE6C34A, 0.7f);
    }

    /** Slow rising motes that sway sideways and fade in and out along the rise. */
    static void sparks(GuiGraphics g, int x, int y, int w, int h, int rgb, long now) {
        // Areas smaller than 8 px in either direction get no motes.
        if (!full() || w < 8 || h < 8) return;
        int span = h - 8;
        for (int i = 0; i < SPARKS; i++) {
            // Laps take 6500..11500 ms; lap offsets scattered per index.
            float speed = 1f / (6500f + hash(i, 1) * 5000f);
            // p is the mote's position along its lap, in [0,1). When it wraps to 0 the mote
            // restarts at the bottom.
            float p = (now * speed + hash(i, 2)) % 1f;
            float sx = x + 6 + hash(i, 3) * (w - 12)
                    + (float) Math.sin(now / 900.0 + i) * 5f;
            float sy = y + h - 4 - p * span;
            // sin(p·π) is 0 at the bottom and top, so each mote fades in and out. It peaks at 0.85
            // mid-rise.
            float a = (float) Math.sin(p * Math.PI) * 0.85f;
            int px = Math.round(sx), py = Math.round(sy);
            g.fill(px - 1, py - 1, px + 2, py + 2, alpha(rgb, a * 0.25f)); // haloed mote
            g.fill(px, py, px + 1, py + 1, alpha(0xFFFFFF, a));
        }
    }

    /** A pulsing gold line between the page halves. */
    static void spine(GuiGraphics g, int x, int y, int h, long now) {
        if (!full()) return;
        // The alpha oscillates between 0.25 and 0.75.
        float a = 0.25f + 0.5f * (0.5f + 0.5f * (float) Math.sin(now / 540.0));
        g.fill(x, y + 4, x + 1, y + h - 4, alpha(0xE6C34A, a));
    }

    /** A flickering dark vignette along the page edges. */
    static void vignette(GuiGraphics g, int x, int y, int w, int h, long now) {
        if (!full()) return;
        float flick = 0.88f
                + 0.08f * (float) Math.sin(now / 130.0)
                + 0.04f * (float) Math.sin(now / 47.0);
        for (int k = 0; k < 8; k++) {
            // The edge alpha falls from 52 at k=0 to 10 at k=7, scaled by flick, which stays
            // between 0.76 and 1.0.
            int a = Mth.clamp((int) ((52 - k * 6) * flick), 0, 255) << 24;
            g.fill(x + k * 2, y, x + k * 2 + 2, y + h, a);
            g.fill(x + w - k * 2 - 2, y, x + w - k * 2, y + h, a);
        }
        g.fillGradient(x, y, x + w, y + 14, alpha(0x000000, 0.20f * flick), 0);
        g.fillGradient(x, y + h - 14, x + w, y + h, 0, alpha(0x000000, 0.20f * flick));
    }

    /** Opening pulse from the center - a ring and its ghost, eased out over {@link #BURST_MS}. */
    static void burst(GuiGraphics g, int cx, int cy, int reach, long sinceOpen) {
        // Before opening or after 900 ms nothing is drawn.
        if (!full() || sinceOpen < 0 || sinceOpen > BURST_MS) return;
        float t = sinceOpen / (float) BURST_MS;
        // Quadratic ease-out, so the ring starts fast and slows down. For example, t = 0.5 gives
        // ease 0.75.
        float ease = 1f - (1f - t) * (1f - t);
        float r = 12f + ease * reach;
        ring(g, cx, cy, r, 64, 0f, 0xE6C34A, (1f - t) * 0.9f);
        ring(g, cx, cy, r * 0.82f, 48, 0.3f, 0xFFF2B8, (1f - t) * 0.5f);
    }

    /**
     * Title text with a highlight sweeping across it letter by letter; faster in FULL mode.
     * Plain drawString when effects are off.
     */
    static void title(GuiGraphics g, Font font, String text, int x, int y, int gold, long now) {
        if (!on()) {
            g.drawString(font, text, x, y, gold, false);
            return;
        }
        // codePoints keeps surrogate pairs together as one letter. The cache gains one entry per
        // distinct text and is never cleared.
        String[] letters = LETTERS.computeIfAbsent(text,
                t -> t.codePoints().mapToObj(Character::toString).toArray(String[]::new));
        int width = font.width(text);
        // The sweep runs from x−35 to x+width+35, then wraps. It moves 1 px every 14 ms in FULL
        // mode and every 40 ms otherwise.
        float sweep = x + (now / (full() ? 14f : 40f)) % (width + 70f) - 35f;
        int cx = x;
        for (String l : letters) {
            int lw = font.width(l);
            // Brightness falls off with distance from the sweep point.
            float near = Math.max(0f, 1f - Math.abs(cx + lw / 2f - sweep) / 16f);
            int r = (int) Mth.lerp(near, (gold >> 16) & 0xFF, 0xFF);
            int gr = (int) Mth.lerp(near, (gold >> 8) & 0xFF, 0xF8);
            int b = (int) Mth.lerp(near, gold & 0xFF, 0xC8);
            // The alpha is forced opaque, whatever the top byte of gold was.
            g.drawString(font, l, cx, y, 0xFF000000 | (r << 16) | (gr << 8) | b, false);
            cx += lw;
        }
    }

    /** A glow behind a bookmark tab. */
    static void bookmarkGlow(GuiGraphics g, int x, int y, int w, int h, int rgb) {
        if (!on()) return;
        for (int k = 3; k >= 1; k--) {
            g.fill(x - k * 2, y - k, x + w, y + h + k, alpha(rgb, 0.09f * (4 - k)));
        }
    }
}
