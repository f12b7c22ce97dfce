// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.loot.parameters), not served by any registry: the loot parameters the mod passes.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LootContextParams {
    public static final LootContextParam<Entity> THIS_ENTITY = new LootContextParam<>(ResourceLocation.withDefaultNamespace("this_entity"));
    public static final LootContextParam<Vec3> ORIGIN = new LootContextParam<>(ResourceLocation.withDefaultNamespace("origin"));
}
