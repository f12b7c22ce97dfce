package dev.zendera.spellatlas.api;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Fired on the NeoForge game bus when a player discovers a spell reaction combo. */
public class ReactionDiscoveredEvent extends Event {
    private final ServerPlayer player;
    private final String reactionId;

    /**
     * Carries only the id, so listeners look the reaction up themselves. Nothing here checks that
     * the id is known.
     */
    public ReactionDiscoveredEvent(ServerPlayer player, String reactionId) {
        this.player = player;
        this.reactionId = reactionId;
    }

    public ServerPlayer getPlayer() { return player; }
    public String getReactionId() { return reactionId; }
}
