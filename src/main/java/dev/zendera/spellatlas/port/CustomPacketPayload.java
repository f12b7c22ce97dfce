package dev.zendera.spellatlas.port;

import net.minecraft.resources.ResourceLocation;

/**
 * A network payload identified by its {@link Type}. A type carries only an id; the codec
 * for each type is registered with {@link Network}, keyed by {@link Type#id()}.
 */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /**
     * Record equality compares only the id, so Types with the same id resolve to the same
     * registered codec.
     */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {}
}
