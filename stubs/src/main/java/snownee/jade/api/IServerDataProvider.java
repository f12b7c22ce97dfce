// Stand-in for Jade (snownee.jade), not served by any registry: a provider that writes server-side data for what is looked at.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

public interface IServerDataProvider<T extends Accessor<?>> extends IJadeProvider {

    void appendServerData(CompoundTag data, T accessor);
}
