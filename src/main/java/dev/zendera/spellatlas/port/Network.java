/*
 * Multiplexes many payload types over a single SimpleChannel message type, Packet, with
 * discriminator 0. registrar creates the channel and returns a Registrar. Each add gives a type
 * the next index and records it both by position and by id. Encoding looks the payload up by id,
 * writes its index and then the payload's own codec bytes. Decoding reads the index and picks the
 * codec by position. Both sides must therefore register the same types in the same order, or an
 * index selects the wrong codec. Handlers run on the network thread through a small Context
 * adapter.
 */
package dev.zendera.spellatlas.port;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * A payload registry over a single {@link SimpleChannel} message. Payload->codec
 * resolution is a lookup keyed by the payload's {@link CustomPacketPayload.Type} id,
 * and payload indices are assigned in registration order.
 */
public final class Network {
    private Network() {}

    /**
     * Null until registrar is called, so channel() and every send depend on that call.
     */
    private static SimpleChannel channel;

    public interface Context {
        Player player();

        void enqueueWork(Runnable work);
    }

    public interface Handler<T> {
        void handle(T payload, Context context);
    }

    private record Entry<T extends CustomPacketPayload>(int index, CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, Handler<T> handler) {}

    /** The single channel packet carrying an encoded payload. */
    public record Packet(CustomPacketPayload payload) {}

    /**
     * A type's position in this list is its index on the wire.
     */
    private static final List<Entry<?>> BY_INDEX = new ArrayList<>();
    /**
     * Used by encode and handle, which start from a payload's type id, not from an index.
     */
    private static final Map<ResourceLocation, Entry<?>> BY_ID = new HashMap<>();

    public static SimpleChannel channel() {
        return channel;
    }

    public static Registrar registrar(String version) {
        // The same version string is both offered and required, so only peers with an equal
        // version are accepted.
        channel = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("spell_atlas", "main"), () -> version, version::equals, version::equals);
        // All payloads travel as this single message with discriminator 0.
        channel.messageBuilder(Packet.class, 0)
                .encoder(Network::encode)
                .decoder(Network::decode)
                .consumerNetworkThread(Network::handle)
                .add();
        return new Registrar();
    }

    private static <T extends CustomPacketPayload> void encode(Packet packet, FriendlyByteBuf buf) {
        // The cast holds because the entry was registered for this payload's type id.
        Entry<T> entry = (Entry<T>) BY_ID.get(packet.payload().type().id());
        if (entry == null) {
            throw new IllegalStateException("Unregistered payload " + packet.payload().type().id());
        }
        // The index precedes the payload bytes, matching the read order in decode.
        buf.m_130130_(entry.index());
        entry.codec().encode(buf, (T) packet.payload());
    }

    private static Packet decode(FriendlyByteBuf buf) {
        int index = buf.m_130242_();
        // With three registered types, index 5 or -1 is rejected here before any payload bytes are
        // read.
        if (index < 0 || index >= BY_INDEX.size()) {
            throw new IllegalStateException("Unknown payload index " + index);
        }
        // The entry is chosen by index here, but handle later finds it again through the decoded
        // payload's type id.
        return new Packet(BY_INDEX.get(index).codec().decode(buf));
    }

    private static <T extends CustomPacketPayload> void handle(Packet packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        Entry<T> entry = (Entry<T>) BY_ID.get(packet.payload().type().id());
        // The handler runs on the network thread. Work touching game state should go through
        // enqueueWork.
        entry.handler().handle((T) packet.payload(), new Context() {
            @Override
            public Player player() {
                // Forge gives the sending player, which is null for packets received on the
                // client.
                return ctx.getSender();
            }

            @Override
            public void enqueueWork(Runnable work) {
                ctx.enqueueWork(work);
            }
        });
        // Marked handled as soon as the handler returns, even if it only enqueued work.
        ctx.setPacketHandled(true);
    }

    /** Registers payload types with their codecs and handlers. */
    public static final class Registrar {
        private Registrar() {}

        private <T extends CustomPacketPayload> Registrar add(CustomPacketPayload.Type<T> type,
                StreamCodec<? super FriendlyByteBuf, T> codec, Handler<T> handler) {
            // The index is the list size before adding, so the first registered type gets 0.
            // Reusing an id points BY_ID at the new entry while the old index stays in the list.
            Entry<T> entry = new Entry<>(BY_INDEX.size(), type, codec, handler);
            BY_INDEX.add(entry);
            BY_ID.put(type.id(), entry);
            return this;
        }

        public <T extends CustomPacketPayload> Registrar playToClient(CustomPacketPayload.Type<T> type,
                StreamCodec<? super FriendlyByteBuf, T> codec, Handler<T> handler) {
            // Direction is not recorded, so this behaves exactly like playToServer.
            return add(type, codec, handler);
        }

        public <T extends CustomPacketPayload> Registrar playToServer(CustomPacketPayload.Type<T> type,
                StreamCodec<? super FriendlyByteBuf, T> codec, Handler<T> handler) {
            // Same registration as playToClient, and either side may send and handle the type.
            return add(type, codec, handler);
        }
    }
}
