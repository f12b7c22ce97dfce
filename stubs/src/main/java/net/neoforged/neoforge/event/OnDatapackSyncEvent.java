// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge.event), not served by any registry: datapack data is sent to one joining player or to all after a reload.
package net.neoforged.neoforge.event;

import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    @Nullable
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, @Nullable ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The joining player, or null when the data reloaded for everyone. */
    @Nullable
    public ServerPlayer getPlayer() {
        return player;
    }

    /** The joining player, or every player after a reload. */
    public Stream<ServerPlayer> getRelevantPlayers() {
        return player == null ? playerList.getPlayers().stream() : Stream.of(player);
    }
}
