// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item), not served by any registry: item rarities.
package net.minecraft.world.item;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}
