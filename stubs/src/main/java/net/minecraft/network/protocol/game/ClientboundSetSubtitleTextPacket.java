// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol.game), not served by any registry: sets the subtitle under the next title.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<Object> {
}
