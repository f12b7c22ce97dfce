// Stand-in for Minecraft 1.21.1 (net.minecraft.core), not served by any registry: access to registries, handed to saved data and codecs.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
