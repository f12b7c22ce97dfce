// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol), not served by any registry: the way a packet travels.
package net.minecraft.network.protocol;

public enum PacketFlow {
    /** From the server to a client. */
    CLIENTBOUND,
    /** From a client to the server. */
    SERVERBOUND
}
