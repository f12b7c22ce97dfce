// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.state), not served by any registry: a block in the world, either air or a full cube.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final boolean air;

    public BlockState(Block block, boolean air) {
        this.block = block;
        this.air = air;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return air;
    }

    /** Every block but air is a full cube, so it blocks motion. */
    public boolean blocksMotion() {
        return !air;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return air ? Shapes.empty() : Shapes.block();
    }

    /** A click with an empty hand: the block's own use behaviour. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @Override
    public String toString() {
        return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block) + "}";
    }
}
