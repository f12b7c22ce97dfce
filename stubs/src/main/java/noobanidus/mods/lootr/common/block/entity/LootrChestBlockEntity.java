// Stand-in for Lootr (noobanidus.mods.lootr), not served by any registry: a loot chest that keeps its loot table and remembers who opened it.
package noobanidus.mods.lootr.common.block.entity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

import noobanidus.mods.lootr.common.api.IOpeners;

/**
 * Unlike a vanilla chest, the loot table is never cleared: every player gets the loot once, and
 * the players who opened the chest are remembered.
 */
public class LootrChestBlockEntity extends BlockEntity implements RandomizableContainer, IOpeners {

    private final ResourceKey<LootTable> lootTable;
    private final Set<UUID> openers = new HashSet<>();
    private final ItemStack[] items = new ItemStack[27];

    public LootrChestBlockEntity(BlockPos pos, BlockState state, ResourceKey<LootTable> lootTable) {
        super(pos, state);
        this.lootTable = lootTable;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    /** Lootr's part when a player opens the chest (after the right-click event): the player is an opener from now on. */
    public void open(Player player) {
        openers.add(player.getUUID());
    }

    @Override
    public Set<UUID> getActualOpeners() {
        return openers;
    }

    @Override
    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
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
