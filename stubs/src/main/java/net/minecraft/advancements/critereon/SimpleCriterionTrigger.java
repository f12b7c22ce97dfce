// Stand-in for Minecraft 1.21.1 (net.minecraft.advancements.critereon), not served by any registry: a trigger whose instances test one player's event.
package net.minecraft.advancements.critereon;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    /**
     * Tests the player's listening instances and grants the criteria that match. The stand-in host
     * loads no advancements, so no instance listens and nothing is granted.
     */
    protected void trigger(ServerPlayer player, Predicate<T> testTrigger) {
    }

    public interface SimpleInstance {
        Optional<ContextAwarePredicate> player();
    }
}
