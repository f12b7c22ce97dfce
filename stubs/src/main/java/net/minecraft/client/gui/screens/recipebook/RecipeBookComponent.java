// Stand-in for Minecraft's client (net.minecraft.client.gui.screens.recipebook), not served by any registry: the recipe book beside the inventory; never opened here.
package net.minecraft.client.gui.screens.recipebook;

public class RecipeBookComponent {
    public boolean isVisible() {
        return false;
    }
}
