// Stand-in for Minecraft's client (net.minecraft.client.gui.screens.inventory), not served by any registry: the player's inventory screen over the player's inventory menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Paints the inventory texture around the menu that menuOf picks; the game's screen also draws the
 * recipe book.
 */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private static final ResourceLocation INVENTORY_LOCATION =
            ResourceLocation.withDefaultNamespace("textures/gui/container/inventory.png");

    private final RecipeBookComponent recipeBookComponent = new RecipeBookComponent();

    public InventoryScreen(Player player) {
        super(menuOf(player), player.getInventory(), Component.translatableWithFallback("container.crafting", "Crafting"));
        this.titleLabelX = 97;
    }

    /** The local player's menu is the one its server player has: both sides share it in memory. */
    private static InventoryMenu menuOf(Player player) {
        return player instanceof LocalPlayer local ? local.serverPlayer().inventoryMenu : player.inventoryMenu;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.blit(INVENTORY_LOCATION, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
        // A black box stands where the game's screen draws the player model.
        guiGraphics.fill(this.leftPos + 26, this.topPos + 8, this.leftPos + 75, this.topPos + 78, 0xFF000000);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0x404040, false);
    }

    public RecipeBookComponent getRecipeBookComponent() {
        return this.recipeBookComponent;
    }
}
