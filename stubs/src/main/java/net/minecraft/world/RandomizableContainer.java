// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: a plain in-memory host for the mod.
package net.minecraft.world;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** A container filled from a loot table the first time it is opened; the table is then cleared. */
public interface RandomizableContainer extends Container {
    @Nullable
    ResourceKey<LootTable> getLootTable();
}
