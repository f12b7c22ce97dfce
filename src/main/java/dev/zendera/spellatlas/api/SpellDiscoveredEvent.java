/*
 * Notifies NeoForge game-bus listeners that a player discovered an atlas spell. It holds the
 * player, the spell object, whether the discovery was announced and a discovered count, all final
 * and set by the constructor.
 */
package dev.zendera.spellatlas.api;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Fired on the NeoForge game bus when a player discovers an atlas spell. */
public class SpellDiscoveredEvent extends Event {
    private final ServerPlayer player;
    private final AbstractSpell spell;
    private final boolean announced;
    private final int discoveredCount;

    /**
     * Arguments are stored as given, with no null or range checks, so listeners see exactly what
     * the firing code passed.
     */
    public SpellDiscoveredEvent(ServerPlayer player, AbstractSpell spell, boolean announced, int discoveredCount) {
        this.player = player;
        this.spell = spell;
        this.announced = announced;
        this.discoveredCount = discoveredCount;
    }

    public ServerPlayer getPlayer() { return player; }
    public AbstractSpell getSpell() { return spell; }
    public boolean isAnnounced() { return announced; }
    public int getDiscoveredCount() { return discoveredCount; }
}
