// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.crafting), not served by any registry: the items that may fill one recipe slot.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class Ingredient {
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient of(ItemStack... items) {
        return new Ingredient(items.clone());
    }

    public ItemStack[] getItems() {
        return items;
    }
}
