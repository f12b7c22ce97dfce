// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.crafting), not served by any registry: the recipes of the loaded data packs; the host loads none, so it starts empty.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public Collection<RecipeHolder<?>> getRecipes() {
        return Collections.unmodifiableList(recipes);
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> h : recipes) if (h.value().getType() == type) out.add((RecipeHolder<T>) h);
        return out;
    }
}
