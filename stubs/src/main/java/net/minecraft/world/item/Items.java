// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item), not served by any registry: the vanilla items the mod and its data name, registered by id.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item AIR = register("air");
    public static final Item STONE = register("stone");
    public static final Item CRAFTING_TABLE = register("crafting_table");
    public static final Item CHEST = register("chest");
    public static final Item SKELETON_SKULL = register("skeleton_skull");
    /**
     * Swords, armour, bows and shields are plain items here with only a stack size of 1, where the
     * game gives them durability and subclasses of their own.
     */
    public static final Item IRON_SWORD = register("iron_sword", new Item.Properties().stacksTo(1));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new Item.Properties().stacksTo(1));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new Item.Properties().stacksTo(1));
    public static final Item ROTTEN_FLESH = register("rotten_flesh");
    public static final Item PAPER = register("paper");
    public static final Item BOW = register("bow", new Item.Properties().stacksTo(1));
    public static final Item SHIELD = register("shield", new Item.Properties().stacksTo(1));
    public static final Item IRON_HELMET = register("iron_helmet", new Item.Properties().stacksTo(1));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item.Properties().stacksTo(1));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new Item.Properties().stacksTo(1));
    public static final Item IRON_BOOTS = register("iron_boots", new Item.Properties().stacksTo(1));
    public static final Item DIAMOND = register("diamond");
    public static final Item EMERALD = register("emerald");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle");
    public static final Item BLAZE_POWDER = register("blaze_powder");
    public static final Item END_ROD = register("end_rod");

    private static Item register(String id) {
        return register(id, new Item.Properties());
    }

    private static Item register(String id, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), new Item(properties));
    }
}
