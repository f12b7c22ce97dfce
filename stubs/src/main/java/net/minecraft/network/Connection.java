// Stand-in for Minecraft 1.21.1 (net.minecraft.network), not served by any registry: a player's connection, in memory or over a netty channel.
package net.minecraft.network;

import io.netty.channel.Channel;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * No real networking: the connection of the player the in-process client plays as is a memory
 * connection, and what is sent on it is decoded and handled by the client at once. Any other
 * connection writes what is sent to its netty channel (the game tests put an EmbeddedChannel
 * there); without a channel nothing is sent.
 */
public class Connection {
    private final PacketFlow receiving;
    @Nullable
    private Channel channel;
    @Nullable
    private Supplier<? extends Player> clientPlayer;
    @Nullable
    private Consumer<Packet<?>> clientPackets;

    /** A connection to a remote client (receiving SERVERBOUND), with no channel yet. */
    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /**
     * The in-process client's connection: payloads sent on it run the client handlers with
     * ctx.player() the player the supplier gives (the client's LocalPlayer), and vanilla packets
     * (system chat, titles) go to clientPackets, the client's handling of them.
     */
    public static Connection memory(Supplier<? extends Player> clientPlayer, Consumer<Packet<?>> clientPackets) {
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        connection.clientPlayer = clientPlayer;
        connection.clientPackets = clientPackets;
        return connection;
    }

    public boolean isMemoryConnection() {
        return clientPlayer != null;
    }

    /** A vanilla packet: to the in-process client's handling, or written to the channel. */
    public void send(Packet<?> packet) {
        if (clientPackets != null) {
            clientPackets.accept(packet);
        } else if (channel != null) {
            channel.writeAndFlush(packet);
        }
    }

    /** A payload NetworkRegistry encoded for the client. */
    public void sendPayload(FriendlyByteBuf encoded) {
        if (clientPlayer != null) {
            NetworkRegistry.handle(encoded, PacketFlow.CLIENTBOUND, clientPlayer.get());
        } else if (channel != null) {
            channel.writeAndFlush(encoded);
        }
    }
}
