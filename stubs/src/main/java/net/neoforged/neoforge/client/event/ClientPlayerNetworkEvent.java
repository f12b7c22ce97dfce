// Stand-in for NeoForge's client events (net.neoforged.neoforge.client.event), not served by any registry: the local player joining and leaving a world.
package net.neoforged.neoforge.client.event;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * The game mode is stored, but this stub has no getter for it, unlike NeoForge, which exposes
     * it through getMultiPlayerGameMode.
     */
    private final MultiPlayerGameMode multiPlayerGameMode;
    private final LocalPlayer player;
    private final ClientPacketListener connection;

    protected ClientPlayerNetworkEvent(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player,
            ClientPacketListener connection) {
        this.multiPlayerGameMode = multiPlayerGameMode;
        this.player = player;
        this.connection = connection;
    }

    public LocalPlayer getPlayer() {
        return this.player;
    }

    public ClientPacketListener getConnection() {
        return this.connection;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player, ClientPacketListener connection) {
            super(multiPlayerGameMode, player, connection);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player,
                ClientPacketListener connection) {
            super(multiPlayerGameMode, player, connection);
        }
    }
}
