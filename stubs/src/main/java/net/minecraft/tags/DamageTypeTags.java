// Stand-in for Minecraft 1.21.1 (net.minecraft.tags), not served by any registry: the damage type tags the mod reads.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_EXPLOSION = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("is_explosion"));

    private DamageTypeTags() {}
}
