package dev.zendera.spellatlas.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Optional EMI bridge: opens EMI's recipe or usage view for a stack.
 *
 * <p>The EMI API is a soft dependency, so every call goes through reflection and the bridge switches
 * itself off (once, logged) on the first sign the installed EMI release doesn't match what it
 * expects.
 */
final class EmiRecipes {
    private EmiRecipes() {}

    /**
     * Once set, this stays set: available() then reports false for the rest of the session.
     */
    private static boolean failed;

    private static Method of;
    private static Method recipes;
    private static Method uses;

    static boolean available() {
        return !failed && ModList.get().isLoaded("emi");
    }

    /**
     * Open EMI on the given stack. Returns {@code false} when the bridge is off, the stack is empty
     * or the call fails.
     */
    static boolean show(ItemStack stack, boolean uses) {
        // An empty stack returns false without touching EMI.
        if (!available() || stack.isEmpty()) return false;
        try {
            // The class and method lookups run once and are then reused from the static fields.
            if (of == null) {
                Class<?> api = Class.forName("dev.emi.emi.api.EmiApi");
                Class<?> emiStack = Class.forName("dev.emi.emi.api.stack.EmiStack");
                Class<?> ingredient = Class.forName("dev.emi.emi.api.stack.EmiIngredient");
                of = emiStack.getMethod("of", ItemStack.class);
                recipes = api.getMethod("displayRecipes", ingredient);
                // The class name is needed because the parameter "uses" hides this field.
                EmiRecipes.uses = api.getMethod("displayUses", ingredient);
            }
            // EmiStack is an EmiIngredient, so it can be passed straight to displayRecipes/displayUses.
            Object stackIngredient = of.invoke(null, stack);
            (uses ? EmiRecipes.uses : recipes).invoke(null, stackIngredient);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException notThisEmi) {
            failed = true;
            LogUtils.getLogger().warn("Spell Atlas: this EMI version has another API; recipe clicks are off", notThisEmi);
            return false;
        }
    }
}
