// Stand-in for GeckoLib (software.bernie.geckolib), not served by any registry: one animatable that stands in for every entity of a type when it is drawn.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.EntityType;

public interface GeoReplacedEntity extends GeoAnimatable {

    EntityType<?> getReplacingEntityType();
}
