// Stand-in for Minecraft's RegistryFriendlyByteBuf (net.minecraft.network), not served by any registry: the buffer type registry-aware payload codecs are written against.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {

    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
