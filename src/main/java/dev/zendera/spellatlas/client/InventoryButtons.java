package dev.zendera.spellatlas.client;

import net.neoforged.fml.ModList;

/**
 * Where the Spell Atlas tabs sit in the inventory screen. Kept in one place so
 * the geometry is shared by everything that needs it.
 */
final class InventoryButtons {
    static final int SIZE = 14;

    private InventoryButtons() {}

    /** Left edge of the table-view tab. */
    static int tableLeft(int inventoryWidth) {
        return inventoryWidth - SIZE - 5;
    }

    /** The duel tab sits to the inner side of the table tab. */
    static int duelLeft(int inventoryWidth) {
        // There is a 3 px gap to the table tab. A width of 176 puts the table tab at 157 and the
        // duel tab at 140.
        return tableLeft(inventoryWidth) - SIZE - 3;
    }

    /**
     * Top edge of the tabs. When Polymorph is loaded the tabs move down to stay
     * clear of its button.
     */
    static int top(boolean polymorph) {
        return polymorph ? 52 : 5;
    }

    static int top() {
        return top(ModList.get().isLoaded("polymorph"));
    }

    /**
     * Where an opened tab window sits: a hair under its button, pulled back up when the
     * window would run past the bottom of the screen.
     */
    static int windowTop(int buttonY, int windowHeight, int screenHeight) {
        // For example, button 52, window 150 and screen 200 give min(69, 48), which is 48.
        return Math.min(buttonY + SIZE + 3, screenHeight - windowHeight - 2);
    }
}
