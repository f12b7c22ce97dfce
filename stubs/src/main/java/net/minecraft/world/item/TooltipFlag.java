// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item), not served by any registry: whether tooltips show advanced lines.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
