// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.crafting), not served by any registry: a crafting table recipe.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<Object> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.CRAFTING;
    }
}
