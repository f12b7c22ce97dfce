package dev.zendera.spellatlas.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The one progress-bar treatment used everywhere Spell Atlas draws progress: eases toward its
 * target over a few hundred milliseconds so anything that changes at once *sweeps* instead of
 * jumping, brightens while it climbs, flashes when it completes and lingers with a soft sheen once
 * full. Callers keep their own colour - this only animates and dresses the fill.
 */
final class Bars {
    /** Time scale of the easing toward a new target. */
    private static final float FILL_MS = 450;
    /**
     * Length of the white flash when a bar reaches full.
     */
    private static final int FLASH_MS = 650;

    /**
     * shown is the fraction currently drawn; last is the time of the previous draw; fullAt is when
     * it reached full, or -1 while not full.
     */
    private static final class State {
        float shown;
        long last = Util.getMillis();
        long fullAt = -1;
    }

    /**
     * Shared by all bars, so two bars with the same id share one animation.
     */
    private static final Map<String, State> STATES = new HashMap<>();

    private Bars() {}

    /**
     * Draw an eased progress fill. {@code id} must be unique per bar instance; {@code target}
     * is clamped to 0..1.
     */
    static void fill(GuiGraphics g, String id, int x, int y, int w, int h,
                     float target, int colour) {
        // Past 512 ids everything is dropped; the bars then restart from empty and sweep up again.
        if (STATES.size() > 512) STATES.clear(); // ids are cheap to rebuild
        State s = STATES.computeIfAbsent(id, k -> new State());
        long now = Util.getMillis();
        target = Math.max(0, Math.min(1, target));

        // The share of the gap closed is elapsed/450*3, capped at 1. A 50 ms frame closes a third;
        // a gap of 150 ms or more jumps straight to the target.
        float before = s.shown;
        // Ease toward the target by the elapsed time, never overshooting.
        s.shown += (target - s.shown) * Math.min(1f, (now - s.last) / FILL_MS * 3f);
        // Snaps the last sliver, since easing alone never lands exactly on 1 and the full check
        // below would never fire.
        if (Math.abs(target - s.shown) < 0.002f) s.shown = target;
        s.last = now;

        // fullAt is stamped only on the frame the bar crosses into full.
        if (before < 1f && s.shown >= 1f) s.fullAt = now;
        else if (s.shown < 1f) s.fullAt = -1;

        int fw = Math.round(w * s.shown);
        // A bar rounding to zero width draws nothing, not even the glint.
        if (fw <= 0) return;
        g.fill(x, y, x + fw, y + h, colour);
        // A faint lit edge on the top gives the fill body without any per-bar art.
        g.fill(x, y, x + fw, y + 1, 0x40FFFFFF);

        // Still climbing: the leading edge is brighter than the arrived body.
        if (s.shown < target - 0.01f) {
            // Leading edge is 3 px wide, clamped so it never starts left of the bar.
            g.fill(Math.max(x, x + fw - 3), y, x + fw, y + h, 0xA0FFFFFF);
        }
        if (s.shown >= 1f) {
            // A full bar with no recorded moment counts as long past, so it glints instead of
            // flashing.
            long since = s.fullAt < 0 ? Long.MAX_VALUE : now - s.fullAt;
            if (since < FLASH_MS) {
                // The completion flash fades out over a fixed window.
                float f = 1f - since / (float) FLASH_MS;
                // Alpha fades from 0xE0: at 325 ms in, f is 0.5 and alpha is 0x70. The flash sits
                // 1 px outside the bar on every side.
                g.fill(x - 1, y - 1, x + w + 1, y + h + 1,
                        (int) (0xE0 * f) << 24 | 0x00FFFFFF);
            } else {
                // At rest, a narrow glint sweeps across the bar.
                int gx = x + (int) ((now / 12) % (w + 40)) - 20;
                // The glint moves one pixel per 12 ms over a cycle of w + 40 px: 1680 ms for w =
                // 100. It is clipped to the bar's span.
                int xa = Math.max(x, gx), xb = Math.min(x + w, gx + 6);
                if (xb > xa) g.fill(xa, y, xb, y + h, 0x50FFFFFF);
            }
        }
    }
}
