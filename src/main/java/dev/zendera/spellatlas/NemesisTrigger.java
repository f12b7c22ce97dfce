/*
 * Advancement criterion fired with a reached nemesis rank and an own flag. An instance matches
 * when its min_rank, which defaults to 0, is at most that rank, and when its own filter, if
 * present, equals the flag. The codec reads both filters from optional advancement keys.
 */
package dev.zendera.spellatlas;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

/** Matches a nemesis rank of at least min_rank, optionally filtered by "own". */
public final class NemesisTrigger extends SimpleCriterionTrigger<NemesisTrigger.Instance> {

    @Override
    public Codec<Instance> codec() {
        return Instance.CODEC;
    }

    public void trigger(ServerPlayer player, int rank, boolean own) {
        // Example: min_rank 3 matches ranks 3 and above. With no min_rank, any rank of 0 or more
        // matches, and with no own, both values of the flag pass.
        trigger(player, instance -> instance.minRank().orElse(0) <= rank
                && (instance.own().isEmpty() || instance.own().get() == own));
    }

    public record Instance(Optional<ContextAwarePredicate> player,
                           Optional<Integer> minRank,
                           Optional<Boolean> own) implements SimpleCriterionTrigger.SimpleInstance {

        public static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(Instance::player),
                com.mojang.serialization.Codec.INT.optionalFieldOf("min_rank").forGetter(Instance::minRank),
                com.mojang.serialization.Codec.BOOL.optionalFieldOf("own").forGetter(Instance::own)
        ).apply(i, Instance::new));
    }
}
