// Stand-in for JEI (mezz.jei), not served by any registry: an ingredient and the role it is looked up in.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

public interface IFocus<V> {

    RecipeIngredientRole getRole();

    IIngredientType<V> getType();

    V getIngredient();
}
