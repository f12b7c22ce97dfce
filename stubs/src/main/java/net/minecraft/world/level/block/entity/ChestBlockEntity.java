// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.entity), not served by any registry: a chest's contents and the loot table it is filled from when first opened.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Unlike the game, getItem skips filling the slots from the loot table, setChanged marks nothing
 * for saving, and no loot seed is kept.
 */
public class ChestBlockEntity extends BlockEntity implements RandomizableContainer {
    private final ItemStack[] items = new ItemStack[27];
    @Nullable
    private ResourceKey<LootTable> lootTable;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    @Nullable
    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    public void setLootTable(@Nullable ResourceKey<LootTable> lootTable) {
        this.lootTable = lootTable;
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    @Override
    public void setChanged() {
    }
}
