// Stand-in for EMI (dev.emi.emi), not served by any registry: opens EMI's recipe view; the stand-in records each request.
package dev.emi.emi.api;

import java.util.ArrayList;
import java.util.List;

import dev.emi.emi.api.stack.EmiIngredient;

public final class EmiApi {

    /** A request to the recipe view: "recipes" (what makes it) or "uses" (what it makes). */
    public record Shown(String mode, EmiIngredient ingredient) {}

    /** Every request, oldest first. */
    public static final List<Shown> SHOWN = new ArrayList<>();

    private EmiApi() {
    }

    public static void displayRecipes(EmiIngredient stack) {
        SHOWN.add(new Shown("recipes", stack));
    }

    public static void displayUses(EmiIngredient stack) {
        SHOWN.add(new Shown("uses", stack));
    }
}
