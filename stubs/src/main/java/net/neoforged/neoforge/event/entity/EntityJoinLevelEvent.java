// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge), not served by any registry: a plain in-memory host for the mod.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when an entity is added to a level; cancelling keeps it out. */
public class EntityJoinLevelEvent extends EntityEvent implements ICancellableEvent {
    private final Level level;
    private final boolean loadedFromDisk;

    public EntityJoinLevelEvent(Entity entity, Level level) {
        this(entity, level, false);
    }

    public EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk) {
        super(entity);
        this.level = level;
        this.loadedFromDisk = loadedFromDisk;
    }

    public Level getLevel() {
        return level;
    }

    /** True when the entity comes back from saved data, false when it is newly spawned. */
    public boolean loadedFromDisk() {
        return loadedFromDisk;
    }
}
