// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: a plain in-memory host for the mod.
package net.minecraft.world;

/** The outcome of using an item or block. */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    /** SUCCESS on the client, CONSUME on the server. */
    public static InteractionResult sidedSuccess(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
