package dev.zendera.spellatlas;

import java.lang.reflect.Method;

import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

/**
 * Optional bridge to Lootr, resolved once by reflection: without the mod every call answers false.
 */
final class LootrCompat {

    /**
     * Looked up once when the class loads. It stays null when Lootr is absent or its API isn't
     * found.
     */
    private static final Method HAS_OPENED = find();

    private LootrCompat() {
    }

    /** Has the player already looted this (possibly Lootr) container block entity? */
    static boolean alreadyOpened(Object be, Player player) {
        // Objects that don't implement the interface get false, and invoke is never reached with
        // the wrong receiver.
        if (HAS_OPENED == null || !HAS_OPENED.getDeclaringClass().isInstance(be)) {
            return false;
        }
        try {
            return (Boolean) HAS_OPENED.invoke(be, player);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private static Method find() {
        if (!ModList.get().isLoaded("lootr")) {
            return null;
        }
        try {
            Class<?> openers = Class.forName(
                    "noobanidus.mods.lootr.common.api.IOpeners",
                    false, LootrCompat.class.getClassLoader());
            return openers.getMethod("hasOpened", Player.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}
