// Stand-in for EMI (dev.emi.emi), not served by any registry: one item stack as an ingredient.
package dev.emi.emi.api.stack;

import net.minecraft.world.item.ItemStack;

public class EmiStack implements EmiIngredient {

    private final ItemStack stack;

    private EmiStack(ItemStack stack) {
        this.stack = stack;
    }

    public static EmiStack of(ItemStack stack) {
        return new EmiStack(stack);
    }

    public ItemStack getItemStack() {
        return stack;
    }
}
