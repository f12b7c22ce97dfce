// Stand-in for Jade (snownee.jade), not served by any registry: records the tooltip providers plugins register, by entity class.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.Entity;

import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IWailaClientRegistration;

public final class WailaClientRegistration implements IWailaClientRegistration {

    private static final WailaClientRegistration INSTANCE = new WailaClientRegistration();

    record Entry(IEntityComponentProvider provider, Class<? extends Entity> type) {}

    private final List<Entry> entityComponents = new ArrayList<>();

    public static WailaClientRegistration instance() {
        return INSTANCE;
    }

    @Override
    public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
        entityComponents.add(new Entry(provider, entityClass));
    }

    /** The tooltip providers registered for the entity's class or a supertype, by priority. */
    public List<IEntityComponentProvider> entityProviders(Entity entity) {
        return entityComponents.stream().filter(e -> e.type().isInstance(entity)).map(Entry::provider)
                .sorted(Comparator.comparingInt(IEntityComponentProvider::getDefaultPriority)).toList();
    }
}
