// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block), not served by any registry: a block kind with one default state.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private final BlockState defaultState;

    /** Stand-in constructor: the host's blocks are air or a full cube. */
    public Block(boolean air) {
        this.defaultState = new BlockState(this, air);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The item of the same id, or air when there is none. */
    @Override
    public Item asItem() {
        return BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this));
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }
}
