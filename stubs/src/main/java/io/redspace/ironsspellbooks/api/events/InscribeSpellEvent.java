// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: posted when a player inscribes a spell into a spell book; cancellable.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class InscribeSpellEvent extends Event implements ICancellableEvent {
    private final Player player;

    public InscribeSpellEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }
}
