// Stand-in for Jade (snownee.jade), not served by any registry: the client (tooltip) registration a plugin receives.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;

public interface IWailaClientRegistration {

    void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass);
}
