// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.material), not served by any registry: the fluid at a position; the host's world holds none.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {}

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
