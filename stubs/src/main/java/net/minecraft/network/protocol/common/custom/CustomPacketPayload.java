// Stand-in for Minecraft 1.21.1 (net.minecraft.network.protocol.common.custom), not served by any registry: a mod's network payload and its type id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** A payload a mod registers with a StreamCodec and sends through PacketDistributor. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
