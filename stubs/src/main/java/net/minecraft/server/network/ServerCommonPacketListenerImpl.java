// Stand-in for Minecraft 1.21.1 (net.minecraft.server.network), not served by any registry: the server side of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;

    public ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /** Encodes the payload with its registered codec (throwing when it may not go to a client) and sends it. */
    public void send(CustomPacketPayload payload) {
        connection.sendPayload(NetworkRegistry.encode(payload, PacketFlow.CLIENTBOUND));
    }
}
