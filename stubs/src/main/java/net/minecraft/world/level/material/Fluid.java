// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.material), not served by any registry: a fluid kind.
package net.minecraft.world.level.material;

public class Fluid {
    public boolean isSame(Fluid other) {
        return other == this;
    }
}
