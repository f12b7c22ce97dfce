// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge.network), not served by any registry: sends payloads to players or to the server.
package net.neoforged.neoforge.network;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Server to client: each payload goes through the player's connection (ServerPlayer.connection),
 * which encodes it with its registered codec. Client to server: the payload is encoded, decoded and
 * handled on the server as the player the in-process client plays as.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(payload);
        for (CustomPacketPayload more : payloads) player.connection.send(more);
    }

    /** To every player in the entity's level, the entity itself included when it is a player. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : server().getPlayerList().getPlayers()) {
            if (player.level() == entity.level()) sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : server().getPlayerList().getPlayers()) sendToPlayer(player, payload, payloads);
    }

    /** To every player of the level within radius of the point, except the excluded one. */
    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : server().getPlayerList().getPlayers()) {
            if (player != excluded && player.level() == level && player.distanceToSqr(x, y, z) < radius * radius) {
                sendToPlayer(player, payload, payloads);
            }
        }
    }

    /** From the in-process client to the server, handled as the player the client plays as. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer player = NetworkRegistry.localServerPlayer();
        if (player == null) throw new IllegalStateException("Cannot send serverbound payloads: the client is not connected to a server");
        NetworkRegistry.handle(NetworkRegistry.encode(payload, PacketFlow.SERVERBOUND), PacketFlow.SERVERBOUND, player);
        for (CustomPacketPayload more : payloads) {
            NetworkRegistry.handle(NetworkRegistry.encode(more, PacketFlow.SERVERBOUND), PacketFlow.SERVERBOUND, player);
        }
    }

    private static MinecraftServer server() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) throw new IllegalStateException("Cannot send clientbound payloads without a running server");
        return server;
    }
}
