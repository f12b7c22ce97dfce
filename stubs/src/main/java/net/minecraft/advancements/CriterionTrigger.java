// Stand-in for Minecraft 1.21.1 (net.minecraft.advancements), not served by any registry: an advancement trigger type.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;

/** A trigger registered under Registries.TRIGGER_TYPE; its instances are read with codec(). */
public interface CriterionTrigger<T> {
    Codec<T> codec();
}
