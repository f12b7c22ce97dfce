// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol.game), not served by any registry: the server opened a menu for the player; the client shows its screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** The menu itself is the server player's open container, which the client shares in memory. */
public record ClientboundOpenScreenPacket(int containerId, Component title) implements Packet<Object> {
}
