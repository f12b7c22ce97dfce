// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: Iron's table blocks the mod's remote table tabs list, registered by id.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BlockRegistry {
    private BlockRegistry() {
    }

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, IronsSpellbooks.MODID);

    public static final DeferredHolder<Block, Block> INSCRIPTION_TABLE = BLOCKS.register("inscription_table", () -> new Block(false));
    public static final DeferredHolder<Block, Block> SCROLL_FORGE = BLOCKS.register("scroll_forge", () -> new Block(false));
    public static final DeferredHolder<Block, Block> ARCANE_ANVIL = BLOCKS.register("arcane_anvil", () -> new Block(false));
}
