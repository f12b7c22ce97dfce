// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: small helpers: the player's spell book, tick counts as text.
package io.redspace.ironsspellbooks.api.util;

import io.redspace.ironsspellbooks.item.SpellBook;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.Locale;

public final class Utils {
    private Utils() {
    }

    /** The first spell book in the player's inventory (set up if new), or the empty stack. */
    public static ItemStack getPlayerSpellbookStack(Player player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof SpellBook book) {
                book.initializeSpellContainer(stack);
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Ticks as seconds, e.g. 30 ticks with 1 decimal is "1.5s". */
    public static String timeFromTicks(float ticks, int decimalPlaces) {
        return String.format(Locale.ROOT, "%." + decimalPlaces + "f", ticks / 20f) + "s";
    }
}
