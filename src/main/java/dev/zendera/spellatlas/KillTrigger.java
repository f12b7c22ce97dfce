/*
 * Advancement criterion that a caller fires with the spell school id, magic-mob flag and target
 * school of a kill. Each registered instance compares its optional filters against those values,
 * and only instances whose filters all pass fire. The codec reads the filters from the advancement
 * keys player, school, spell, magic_mob and target_school, and an absent key leaves that filter
 * empty so it accepts any value.
 */
package dev.zendera.spellatlas;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Fires on a kill; matches on the spell's school, whether a spell dealt it, and the
 *  target's magic status and school. */
public final class KillTrigger extends SimpleCriterionTrigger<KillTrigger.Instance> {

    @Override
    public Codec<Instance> codec() {
        return Instance.CODEC;
    }

    /** spellSchool is the school id, or "" when no spell dealt the kill */
    public void trigger(ServerPlayer player, String spellSchool, boolean magicMob, String targetSchool) {
        // The base trigger checks the optional player predicate itself, so matches only tests the
        // remaining four filters.
        trigger(player, instance -> instance.matches(spellSchool, magicMob, targetSchool));
    }

    public record Instance(Optional<ContextAwarePredicate> player,
                           Optional<ResourceLocation> school,
                           Optional<Boolean> spell,
                           Optional<Boolean> magicMob,
                           Optional<ResourceLocation> targetSchool)
            implements SimpleCriterionTrigger.SimpleInstance {

        public static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(Instance::player),
                ResourceLocation.CODEC.optionalFieldOf("school").forGetter(Instance::school),
                Codec.BOOL.optionalFieldOf("spell").forGetter(Instance::spell),
                Codec.BOOL.optionalFieldOf("magic_mob").forGetter(Instance::magicMob),
                ResourceLocation.CODEC.optionalFieldOf("target_school").forGetter(Instance::targetSchool)
        ).apply(i, Instance::new));

        boolean matches(String spellSchool, boolean magicMob, String targetSchool) {
            // The school filter is compared as its full namespace:path string, so it can never
            // match a kill passed with an empty spellSchool.
            if (school.isPresent() && !school.get().toString().equals(spellSchool)) return false;
            // The spell flag is tested against whether spellSchool is empty: spell=true with ""
            // gives true == true and rejects, while spell=false rejects any kill that has a
            // school.
            if (spell.isPresent() && spell.get() == spellSchool.isEmpty()) return false;
            if (this.magicMob.isPresent() && this.magicMob.get() != magicMob) return false;
            // This reads through the record accessor because the parameter named targetSchool
            // shadows the field.
            return targetSchool().isEmpty() || targetSchool().get().toString().equals(targetSchool);
        }
    }
}
