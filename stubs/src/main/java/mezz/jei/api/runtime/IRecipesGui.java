// Stand-in for JEI (mezz.jei), not served by any registry: JEI's recipe browser.
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IFocus;

public interface IRecipesGui {

    /** Opens the browser on the recipes that make (OUTPUT) or use (INPUT) the focused ingredient. */
    <V> void show(IFocus<V> focus);
}
