// Stand-in for Minecraft 1.21.1 (net.minecraft.gametest.framework), not served by any registry: a failed game test check.
package net.minecraft.gametest.framework;

/** Fails the test; inside succeedWhen and thenWaitUntil it means "not yet". */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
