/*
 * Carries one player's affinity change to listeners on the NeoForge game bus. It holds the player
 * and the before and after lists, set once in the constructor and only read afterwards.
 */
package dev.zendera.spellatlas.api;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Fired on the NeoForge game bus when a player's affinity changes. */
public class AffinityChangedEvent extends Event {
    private final ServerPlayer player;
    private final List<String> before;
    private final List<String> after;

    /**
     * Both lists are stored by reference, so later changes to the caller's lists show through the
     * getters.
     */
    public AffinityChangedEvent(ServerPlayer player, List<String> before, List<String> after) {
        this.player = player;
        this.before = before;
        this.after = after;
    }

    public ServerPlayer getPlayer() { return player; }
    public List<String> getBefore() { return before; }
    public List<String> getAfter() { return after; }
}
