// Stand-in for Minecraft 1.21.1 (net.minecraft.advancements.critereon), not served by any registry: entity conditions of advancements.
package net.minecraft.advancements.critereon;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class EntityPredicate {
    /** Any value decodes to a predicate without conditions; one encodes as an empty value. */
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<ContextAwarePredicate, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new ContextAwarePredicate(), input));
        }

        @Override
        public <T> DataResult<T> encode(ContextAwarePredicate input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.empty());
        }
    };
}
