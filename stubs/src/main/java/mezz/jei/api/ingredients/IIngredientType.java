// Stand-in for JEI (mezz.jei), not served by any registry: a kind of ingredient.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {

    Class<? extends T> getIngredientClass();
}
