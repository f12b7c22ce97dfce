// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level), not served by any registry: which data packs and features a new world starts with; the host has one.
package net.minecraft.world.level;

public class WorldDataConfiguration {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();
}
