// Stand-in for Lootr (noobanidus.mods.lootr), not served by any registry: a container that remembers which players opened it.
package noobanidus.mods.lootr.common.api;

import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public interface IOpeners {

    /** The players who opened this container and got its loot. */
    Set<UUID> getActualOpeners();

    default boolean hasOpened(Player player) {
        return getActualOpeners().contains(player.getUUID());
    }
}
