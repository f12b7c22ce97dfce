// Stand-in for JEI (mezz.jei), not served by any registry: helpers JEI offers plugins.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

public interface IJeiHelpers {

    IFocusFactory getFocusFactory();
}
