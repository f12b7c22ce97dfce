/*
 * Tells NeoForge game-bus listeners that a duel started or ended, with Kind telling which. The two
 * players, the winner's UUID and the option set are fixed at construction and only read
 * afterwards.
 */
package dev.zendera.spellatlas.api;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Fired on the NeoForge game bus when a duel starts or ends. */
public class DuelEvent extends Event {
    public enum Kind { START, END }

    private final Kind kind;
    private final ServerPlayer challenger;
    private final ServerPlayer challenged;
    private final UUID winner;
    /** The duel's options (an immutable copy). */
    private final Set<String> options;

    public DuelEvent(Kind kind, ServerPlayer challenger, ServerPlayer challenged,
                     UUID winner, Set<String> options) {
        this.kind = kind;
        this.challenger = challenger;
        this.challenged = challenged;
        this.winner = winner;
        // Set.copyOf throws NullPointerException on a null set or null element and drops
        // duplicates. The getter therefore returns an unmodifiable set that later changes to the
        // caller's set cannot affect.
        this.options = Set.copyOf(options);
    }

    public Kind getKind() { return kind; }
    public ServerPlayer getChallenger() { return challenger; }
    public ServerPlayer getChallenged() { return challenged; }
    public UUID getWinner() { return winner; }
    public Set<String> getOptions() { return options; }
}
