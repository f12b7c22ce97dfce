// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen), not served by any registry: heightmap kinds; here all are the top non-air block.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES
    }
}
