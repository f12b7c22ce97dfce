// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge.network.handling), not served by any registry: what runs when a payload arrives.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
