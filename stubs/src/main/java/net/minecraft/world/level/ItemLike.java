// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level), not served by any registry: anything that stands for an item.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
