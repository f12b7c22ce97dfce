package dev.zendera.spellatlas.client;

import net.minecraft.Util;
import net.minecraft.util.Mth;

/** Exponentially smoothed scroll offset: a wheel notch sets {@code target}, {@code shown} eases toward it. */
final class Smooth {
    private double shown;
    private int target;
    /**
     * Starts at construction time, so the first update sees a small dt.
     */
    private long last = Util.getMillis();

    int target() {
        return target;
    }

    void target(int value) {
        target = value;
    }

    /** Clamps both the target and the shown offset to [0, max]. */
    void clamp(int max) {
        // A negative max becomes 0, pinning both offsets to the top.
        target = Mth.clamp(target, 0, Math.max(0, max));
        shown = Mth.clamp(shown, 0, Math.max(0, max));
    }

    void snap(int value) {
        target = value;
        shown = value;
    }

    /** Advances toward the target and returns the whole-pixel offset to draw with. */
    int update() {
        long now = Util.getMillis();
        // dt is capped at 0.1 s. At that point dt * 16 reaches 1, so after a stall the offset
        // jumps straight to the target. At 60 fps each frame covers about 27% of the remaining
        // distance.
        double dt = Math.min(0.1, (now - last) / 1000.0);
        last = now;
        shown += (target - shown) * Math.min(1.0, dt * 16.0);
        // Snaps within half a pixel so the offset settles instead of approaching the target
        // forever.
        if (Math.abs(target - shown) < 0.5) shown = target;
        return current();
    }

    /** Last computed offset, stable between {@link #update} calls. */
    int current() {
        return (int) Math.round(shown);
    }
}
