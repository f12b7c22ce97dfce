// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block), not served by any registry: the blocks of the flat world and those the mod names, by id.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the crafting table has a class of its own; the chest, furnace, anvils and the other work
 * blocks are plain full cubes whose empty-hand click passes, unlike the game, where each opens its
 * menu and several have smaller shapes.
 */
public class Blocks {
    public static final Block AIR = register("air", true);
    public static final Block STONE = register("stone", false);
    public static final Block BEDROCK = register("bedrock", false);
    public static final Block DIRT = register("dirt", false);
    public static final Block GRASS_BLOCK = register("grass_block", false);
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock());
    public static final Block CHEST = register("chest", false);
    public static final Block FURNACE = register("furnace", false);
    public static final Block BLAST_FURNACE = register("blast_furnace", false);
    public static final Block SMOKER = register("smoker", false);
    public static final Block SMITHING_TABLE = register("smithing_table", false);
    public static final Block ANVIL = register("anvil", false);
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", false);
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", false);
    public static final Block ENCHANTING_TABLE = register("enchanting_table", false);
    public static final Block GRINDSTONE = register("grindstone", false);
    public static final Block STONECUTTER = register("stonecutter", false);
    public static final Block LOOM = register("loom", false);
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", false);
    public static final Block BREWING_STAND = register("brewing_stand", false);
    public static final Block ENDER_CHEST = register("ender_chest", false);

    private static Block register(String id, boolean air) {
        return register(id, new Block(air));
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
