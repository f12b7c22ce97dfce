// Stand-in for Jade (snownee.jade), not served by any registry: records the server data providers plugins register, by entity class.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.Entity;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaCommonRegistration;

public final class WailaCommonRegistration implements IWailaCommonRegistration {

    private static final WailaCommonRegistration INSTANCE = new WailaCommonRegistration();

    record Entry(IServerDataProvider<EntityAccessor> provider, Class<? extends Entity> type) {}

    private final List<Entry> entityData = new ArrayList<>();

    public static WailaCommonRegistration instance() {
        return INSTANCE;
    }

    @Override
    public void registerEntityDataProvider(IServerDataProvider<EntityAccessor> dataProvider, Class<? extends Entity> entityClass) {
        entityData.add(new Entry(dataProvider, entityClass));
    }

    /** The data providers registered for the entity's class or a supertype, by priority. */
    public List<IServerDataProvider<EntityAccessor>> entityDataProviders(Entity entity) {
        return entityData.stream().filter(e -> e.type().isInstance(entity)).map(Entry::provider)
                .sorted(Comparator.comparingInt(IServerDataProvider::getDefaultPriority)).toList();
    }
}
