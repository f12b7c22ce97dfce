// Stand-in for Minecraft 1.21.1 (net.minecraft.server.network), not served by any registry: a playing player's connection on the server.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** ServerPlayer.connection: PlayerList sets it at login and moves it to the new player on respawn. */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        super(server, connection);
        this.player = player;
    }
}
