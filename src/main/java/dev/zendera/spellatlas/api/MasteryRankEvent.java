/*
 * Reports to NeoForge game-bus listeners that one player's mastery rank for one spell moved from
 * oldRank to newRank. It also carries the cast count, and every field is final and set once in the
 * constructor.
 */
package dev.zendera.spellatlas.api;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Fired on the NeoForge game bus when a player's spell-mastery rank changes. */
public class MasteryRankEvent extends Event {
    private final ServerPlayer player;
    private final String spellId;
    private final int oldRank;
    private final int newRank;
    private final int casts;

    /**
     * Values are stored exactly as passed; nothing here checks that the ranks differ or that casts
     * is non-negative.
     */
    public MasteryRankEvent(ServerPlayer player, String spellId, int oldRank, int newRank, int casts) {
        this.player = player;
        this.spellId = spellId;
        this.oldRank = oldRank;
        this.newRank = newRank;
        this.casts = casts;
    }

    public ServerPlayer getPlayer() { return player; }
    public String getSpellId() { return spellId; }
    public int getOldRank() { return oldRank; }
    public int getNewRank() { return newRank; }
    public int getCasts() { return casts; }
}
