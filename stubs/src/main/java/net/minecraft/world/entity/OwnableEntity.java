// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: a plain in-memory host for the mod.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

/** An entity that belongs to another, a tamed animal or a summon. */
public interface OwnableEntity {
    @Nullable
    UUID getOwnerUUID();

    @Nullable
    LivingEntity getOwner();
}
