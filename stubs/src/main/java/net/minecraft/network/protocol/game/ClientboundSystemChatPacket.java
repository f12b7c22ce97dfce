// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol.game), not served by any registry: a system message for the client's chat or action bar.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** overlay: shown above the hotbar instead of in chat. */
public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<Object> {
}
