// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge.network.registration), not served by any registry: the registered payloads, and their encoding and handling.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Every payload type registered through a PayloadRegistrar, with its codec, handler and way. On
 * the wire a payload is its type id (a UTF string) followed by what its StreamCodec writes.
 */
public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, PacketFlow flow, String version) {
        if (PAYLOADS.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        PAYLOADS.put(type.id(), new Registration(codec, handler, flow, version));
    }

    /**
     * Encodes the payload to travel the given way. Throws, as NeoForge does, when the payload is not
     * registered or is registered for the other way.
     */
    @SuppressWarnings("unchecked")
    public static RegistryFriendlyByteBuf encode(CustomPacketPayload payload, PacketFlow flow) {
        ResourceLocation id = payload.type().id();
        Registration registration = check(id, flow);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        buf.writeUtf(id.toString());
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec).encode(buf, payload);
        return buf;
    }

    /**
     * Decodes a buffer made by encode and runs the payload's handler, the context's player being
     * player (the receiving client's player, or the sending ServerPlayer).
     */
    @SuppressWarnings("unchecked")
    public static void handle(ByteBuf encoded, PacketFlow flow, Player player) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(encoded);
        ResourceLocation id = ResourceLocation.parse(buf.readUtf());
        Registration registration = check(id, flow);
        CustomPacketPayload payload = ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec).decode(buf);
        if (buf.readableBytes() > 0) {
            throw new DecoderException("Payload " + id + " was larger than its codec read: " + buf.readableBytes() + " bytes left");
        }
        ((IPayloadHandler<CustomPacketPayload>) registration.handler).handle(payload, new Context(player));
    }

    /** The ServerPlayer the in-process client plays as (the one on a memory connection), or null. */
    @Nullable
    public static ServerPlayer localServerPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.connection != null && player.connection.getConnection().isMemoryConnection()) return player;
        }
        return null;
    }

    private static Registration check(ResourceLocation id, PacketFlow flow) {
        Registration registration = PAYLOADS.get(id);
        String side = flow == PacketFlow.CLIENTBOUND ? "client" : "server";
        if (registration == null) {
            throw new UnsupportedOperationException("Payload " + id + " may not be sent to the " + side + "! (it is not registered)");
        }
        if (registration.flow != flow) {
            throw new UnsupportedOperationException("Payload " + id + " may not be sent to the " + side + "! (it is registered " + registration.flow + ")");
        }
        return registration;
    }

    private record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler,
            PacketFlow flow, String version) {
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
