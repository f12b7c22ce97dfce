package dev.zendera.spellatlas.api;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Fired on the NeoForge game bus when the nemesis lifecycle changes: a new nemesis is born, it
 * ranks up, escapes, or is defeated. */
public class NemesisEvent extends Event {
    public enum Kind { BORN, RANKED_UP, ESCAPED, DEFEATED }

    private final ServerPlayer player;
    private final int nemesisId;
    private final Component name;
    private final int rank;
    private final Kind kind;

    /**
     * One event type covers all four lifecycle stages, and listeners branch on kind. The rank is
     * stored as given and is not checked against the kind.
     */
    public NemesisEvent(ServerPlayer player, int nemesisId, Component name, int rank, Kind kind) {
        this.player = player;
        this.nemesisId = nemesisId;
        this.name = name;
        this.rank = rank;
        this.kind = kind;
    }

    public ServerPlayer getPlayer() { return player; }
    public int getNemesisId() { return nemesisId; }
    public Component getName() { return name; }
    public int getRank() { return rank; }
    public Kind getKind() { return kind; }
}
