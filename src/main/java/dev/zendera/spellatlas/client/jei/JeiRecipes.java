package dev.zendera.spellatlas.client.jei;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.world.item.ItemStack;

/**
 * Opens JEI's own recipe browser, focused on a single item.
 */
public final class JeiRecipes {
    private JeiRecipes() {}

    public static boolean available() {
        return AtlasJeiPlugin.runtime != null;
    }

    /**
     * @param uses true to see recipes that consume the item (INPUT
     *             focus, like pressing U on it in JEI), false for
     *             recipes that make it (OUTPUT).
     */
    public static boolean show(ItemStack stack, boolean uses) {
        IJeiRuntime rt = AtlasJeiPlugin.runtime;
        // Without JEI, or for an empty stack, nothing opens and false is returned.
        if (rt == null || stack.isEmpty()) return false;
        var focus = rt.getJeiHelpers().getFocusFactory()
                .createFocus(uses ? RecipeIngredientRole.INPUT : RecipeIngredientRole.OUTPUT,
                        VanillaTypes.ITEM_STACK, stack);
        // True means only that the browser was asked to open with this focus.
        rt.getRecipesGui().show(focus);
        return true;
    }
}
