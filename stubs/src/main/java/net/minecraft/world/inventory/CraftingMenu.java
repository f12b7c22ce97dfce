// Stand-in for Minecraft 1.21.1 (net.minecraft.world.inventory), not served by any registry: the crafting table's menu, opened by using the block.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(int containerId, Inventory inventory) {
    }
}
