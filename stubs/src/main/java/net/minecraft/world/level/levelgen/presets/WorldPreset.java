// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.presets), not served by any registry: a world type.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions();
    }
}
