// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: a plain in-memory host for the mod.
package net.minecraft.world.entity.player;

/** What a player's game mode lets them do. */
public class Abilities {
    public boolean invulnerable;
    public boolean instabuild;
}
