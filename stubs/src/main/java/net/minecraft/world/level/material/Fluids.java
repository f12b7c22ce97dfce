// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.material), not served by any registry: the vanilla fluids named by other stand-ins.
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid EMPTY = new Fluid();
}
