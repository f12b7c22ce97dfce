// Stand-in for Minecraft's NBT (net.minecraft.nbt), not served by any registry: the read quota NbtIo takes; this stand-in sets no limit.
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
