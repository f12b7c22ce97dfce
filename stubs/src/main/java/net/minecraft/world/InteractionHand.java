// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: a plain in-memory host for the mod.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
