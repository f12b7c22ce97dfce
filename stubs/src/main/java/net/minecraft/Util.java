// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: the game's clock helper.
package net.minecraft;

public class Util {
    /** Milliseconds from a monotonic clock, as the game's getMillis. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
