// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block), not served by any registry: the blocks of the flat world and those the mod names, by id.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Blocks {
    public static final Block AIR = register("air", true);
    public static final Block STONE = register("stone", false);
    public static final Block BEDROCK = register("bedrock", false);
    public static final Block DIRT = register("dirt", false);
    public static final Block GRASS_BLOCK = register("grass_block", false);
    public static final Block CRAFTING_TABLE = register("crafting_table", false);
    public static final Block CHEST = register("chest", false);

    private static Block register(String id, boolean air) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), new Block(air));
    }
}
