// Stand-in for Jade (snownee.jade), not served by any registry: what the player looks at, with the server data sent for it.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public interface Accessor<T> {

    Player getPlayer();

    CompoundTag getServerData();
}
