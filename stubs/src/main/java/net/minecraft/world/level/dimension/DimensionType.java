// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.dimension), not served by any registry: a dimension's properties; here only whether it has a ceiling.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasCeiling) {
}
