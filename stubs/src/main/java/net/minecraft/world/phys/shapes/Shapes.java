// Stand-in for Minecraft 1.21.1 (net.minecraft.world.phys.shapes), not served by any registry: the two shapes the host knows.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private Shapes() {}

    public static VoxelShape empty() {
        return VoxelShape.EMPTY;
    }

    public static VoxelShape block() {
        return VoxelShape.BLOCK;
    }
}
