// Stand-in for Minecraft's client (net.minecraft.client.multiplayer), not served by any registry: the local player's game mode as the client sees it.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** The player's mode, read from its server player. */
    public GameType getPlayerMode() {
        LocalPlayer player = this.minecraft.player;
        if (player == null) {
            return GameType.SURVIVAL;
        }
        if (player.isSpectator()) {
            return GameType.SPECTATOR;
        }
        return player.isCreative() ? GameType.CREATIVE : GameType.SURVIVAL;
    }

    /** Survival or adventure: the player can be hurt (and the HUD shows health and food). */
    public boolean canHurtPlayer() {
        GameType mode = this.getPlayerMode();
        return mode == GameType.SURVIVAL || mode == GameType.ADVENTURE;
    }
}
