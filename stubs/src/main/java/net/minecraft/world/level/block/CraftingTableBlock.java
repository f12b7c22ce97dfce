// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block), not served by any registry: the crafting table, whose use opens its menu (the remote table tabs open it).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Opens the crafting menu on the server like the game, but passes the menu no level or position
 * and awards no use stat, unlike the game.
 */
public class CraftingTableBlock extends Block {
    private static final Component CONTAINER_TITLE = Component.translatable("container.crafting");

    public CraftingTableBlock() {
        super(false);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return CONTAINER_TITLE;
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player p) {
                return new CraftingMenu(containerId, inventory);
            }
        });
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
