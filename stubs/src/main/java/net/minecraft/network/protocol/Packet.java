// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol), not served by any registry: a vanilla packet.
package net.minecraft.network.protocol;

/** A vanilla packet for a listener of type T; the stand-in only carries it. */
public interface Packet<T> {
}
