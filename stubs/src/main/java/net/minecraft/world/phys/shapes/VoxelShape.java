// Stand-in for Minecraft 1.21.1 (net.minecraft.world.phys.shapes), not served by any registry: a block's shape, here either empty or a full cube.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    static final VoxelShape EMPTY = new VoxelShape(true);
    static final VoxelShape BLOCK = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }
}
