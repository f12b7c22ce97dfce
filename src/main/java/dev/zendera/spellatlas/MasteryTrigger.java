/*
 * Advancement criterion evaluated against the player's whole cast-count map on each trigger call,
 * using the sorted mastery thresholds from the server config. An instance with a spell id checks
 * only that spell's rank. Without one, it counts the counted spells whose rank reaches the
 * required rank. A missing rank and a missing count both default to 1.
 */
package dev.zendera.spellatlas;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

/** Matches mastery ranks reached, for one spell or across a number of spells. */
public final class MasteryTrigger extends SimpleCriterionTrigger<MasteryTrigger.Instance> {

    @Override
    public Codec<Instance> codec() {
        return Instance.CODEC;
    }

    public void trigger(ServerPlayer player) {
        Map<String, Integer> casts = player.getData(SpellAtlas.DISCOVERED).casts();
        // Thresholds are read from the config on every trigger, so the criteria always use the
        // current values.
        List<Integer> thresholds = Mastery.serverThresholds();
        trigger(player, instance -> instance.matches(casts, thresholds));
    }

    public record Instance(Optional<ContextAwarePredicate> player,
                           Optional<String> spell,
                           Optional<Integer> rank,
                           Optional<Integer> count) implements SimpleCriterionTrigger.SimpleInstance {

        public static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(Instance::player),
                com.mojang.serialization.Codec.STRING.optionalFieldOf("spell").forGetter(Instance::spell),
                com.mojang.serialization.Codec.INT.optionalFieldOf("rank").forGetter(Instance::rank),
                com.mojang.serialization.Codec.INT.optionalFieldOf("count").forGetter(Instance::count)
        ).apply(i, Instance::new));

        boolean matches(Map<String, Integer> casts, List<Integer> thresholds) {
            int need = rank.orElse(1);
            if (spell.isPresent()) {
                // A spell with no entry counts as zero casts, which is rank 0, so it fails any
                // required rank of 1 or more.
                return Mastery.rank(casts.getOrDefault(spell.get(), 0), thresholds) >= need;
            }
            // Example: thresholds [10, 50], rank 2 and count 3 need three counted spells with at
            // least 50 casts each. Ids that AtlasSpells.counts rejects are skipped.
            long n = casts.entrySet().stream()
                    .filter(e -> AtlasSpells.counts(e.getKey()))
                    .filter(e -> Mastery.rank(e.getValue(), thresholds) >= need)
                    .count();
            // The count filter applies only when no spell is given; with a spell set, it is
            // ignored.
            return n >= count.orElse(1);
        }
    }
}
