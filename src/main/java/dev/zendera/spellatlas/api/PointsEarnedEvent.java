package dev.zendera.spellatlas.api;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Fired on the NeoForge game bus before a player is paid Arcane Points. Cancelling it, or setting
 * the points to 0 or below, pays nothing; otherwise the points set here are paid.
 */
public class PointsEarnedEvent extends Event implements ICancellableEvent {
    private final ServerPlayer player;
    private int points;
    private final String reason;

    /**
     * The reason is the token of the gain line's spell_atlas.points.reason.* key, such as "boss"
     * or "anomaly".
     */
    public PointsEarnedEvent(ServerPlayer player, int points, String reason) {
        this.player = player;
        this.points = points;
        this.reason = reason;
    }

    public ServerPlayer getPlayer() { return player; }
    public int getPoints() { return points; }
    public void setPoints(int points) { this.points = points; }
    public String getReason() { return reason; }
}
