// Stand-in for JEI (mezz.jei), not served by any registry: the running JEI handed to plugins.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;

public interface IJeiRuntime {

    IJeiHelpers getJeiHelpers();

    IRecipesGui getRecipesGui();
}
