// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: an alchemist cauldron brew: a fluid and a reagent in, fluids out; the stand-in loads none.
package io.redspace.ironsspellbooks.recipe_types.alchemist_cauldron;

import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.neoforged.neoforge.fluids.FluidStack;

import java.util.List;

public abstract class BrewAlchemistCauldronRecipe implements Recipe<Object> {
    public abstract FluidStack fluidIn();

    public abstract Ingredient reagent();

    public abstract List<FluidStack> results();
}
