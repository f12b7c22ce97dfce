// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.presets), not served by any registry: the world types the mod names.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class WorldPresets {
    public static final ResourceKey<WorldPreset> FLAT = ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace("flat"));

    /** Puts the presets in their data registry, as the game's built-in data pack does. */
    public static void bootstrap(Registry<WorldPreset> registry) {
        Registry.register(registry, FLAT, new WorldPreset());
    }
}
