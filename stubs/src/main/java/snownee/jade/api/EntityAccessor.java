// Stand-in for Jade (snownee.jade), not served by any registry: an entity being looked at.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;

public interface EntityAccessor extends Accessor<Entity> {

    Entity getEntity();
}
