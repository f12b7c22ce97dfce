// Stand-in for Artificer's Almanac (dev.zendera.artificersalmanac), not served by any registry: posted on the game bus when a player's almanac counter grows.
package dev.zendera.artificersalmanac.api;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public class ArtificerProgressEvent extends Event {

    private final ServerPlayer player;
    private final String counter;
    private final int amount;

    public ArtificerProgressEvent(ServerPlayer player, String counter, int amount) {
        this.player = player;
        this.counter = counter;
        this.amount = amount;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** forged, assembled, salvaged, seals, vaults, identified, imbued, material, legendary. */
    public String getCounter() {
        return counter;
    }

    public int getAmount() {
        return amount;
    }
}
