// Stand-in for JEI (mezz.jei), not served by any registry: the role an ingredient plays in a recipe.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT
}
