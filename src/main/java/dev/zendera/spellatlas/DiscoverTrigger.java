/*
 * Advancement criterion that fires on a player's discovered spell set. trigger() reads the set
 * from the player's attached data and hands it to every listening instance. An instance can
 * require one spell id to be known and, when count is given, at least that many known spells that
 * count for the atlas, filtered by school and by mod namespace. Without count, school and mod have
 * no effect.
 */
package dev.zendera.spellatlas;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.Set;

import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

public final class DiscoverTrigger extends SimpleCriterionTrigger<DiscoverTrigger.Instance> {

    public Codec<Instance> codec() { return Instance.CODEC; }

    public void trigger(ServerPlayer player) {
        Set<String> known = player.getData(SpellAtlas.DISCOVERED).spells();
        // SimpleCriterionTrigger also checks each instance's optional player predicate before this
        // test runs.
        trigger(player, instance -> instance.matches(known));
    }

    /** Matches a known spell id, or a count of known spells filtered by school and mod. */
    public record Instance(Optional<ContextAwarePredicate> player,
                           Optional<String> spell, Optional<net.minecraft.resources.ResourceLocation> school,
                           Optional<String> mod, Optional<Integer> count) implements SimpleInstance {
        public static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i.group(
            EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(Instance::player),
            Codec.STRING.optionalFieldOf("spell").forGetter(Instance::spell),
            net.minecraft.resources.ResourceLocation.CODEC.optionalFieldOf("school").forGetter(Instance::school),
            Codec.STRING.optionalFieldOf("mod").forGetter(Instance::mod),
            Codec.INT.optionalFieldOf("count").forGetter(Instance::count)).apply(i, Instance::new));

        boolean matches(Set<String> known) {
            if (spell.isPresent() && !known.contains(spell.get())) return false;
            // With no count set, only the optional spell check applies.
            if (count.isEmpty()) return true;
            long matching = known.stream().filter(id -> {
                var resolved = io.redspace.ironsspellbooks.api.registry.SpellRegistry.getSpell(id);
                if (!AtlasSpells.counts(resolved)) return false;
                // School is compared by its registry id, and mod by the spell's resource
                // namespace.
                if (school.isPresent() && !resolved.getSchoolType().getId().equals(school.get())) return false;
                return mod.isEmpty() || resolved.getSpellResource().getNamespace().equals(mod.get());
            }).count();
            // Passes when the number of matching spells reaches count; a count of 0 or less always
            // passes.
            return matching >= count.get();
        }
    }
}
