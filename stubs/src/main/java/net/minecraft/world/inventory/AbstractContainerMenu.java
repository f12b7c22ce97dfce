// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: a plain in-memory host for the mod.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

/** The slots a player works with in an open screen. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    protected AbstractContainerMenu() {
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** Sends changed slots to the client; both sides share memory here, so there is nothing to send. */
    public void broadcastChanges() {
    }
}
