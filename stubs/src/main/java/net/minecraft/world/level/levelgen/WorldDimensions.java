// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen), not served by any registry: the dimensions a new world has; the host's world is one flat overworld.
package net.minecraft.world.level.levelgen;

public record WorldDimensions() {
}
