/*
 * Grants attribute rewards from the player's set of learned spells. apply runs three checks in
 * turn: for each registered school that has a power attribute, whether all of its spells are
 * known; how many counted spells are known, which sets a max-mana bonus; and whether the whole
 * atlas is known, which sets a spell-power bonus. set writes each reward as a transient modifier
 * under a fixed id, so calling apply again replaces the bonus instead of stacking it. With the
 * feature switched off, every amount becomes zero and set removes the modifiers.
 */
package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Rewards for learned spells: a school with every spell learned grants its magic power,
 *  every few discoveries add max mana, and the whole atlas grants spell power — all as
 *  transient modifiers on existing attributes. */
public final class Knowledge {

    public static final ResourceLocation MANA =
            ResourceLocation.fromNamespaceAndPath("spell_atlas", "knowledge_mana");
    public static final ResourceLocation COMPLETE =
            ResourceLocation.fromNamespaceAndPath("spell_atlas", "knowledge_complete");

    private Knowledge() {}

    /** Per-school modifier id. */
    public static ResourceLocation schoolId(SchoolType school) {
        // A school id ns:path becomes spell_atlas:knowledge/ns/path, so schools with the same path
        // in different namespaces still get separate modifiers.
        return ResourceLocation.fromNamespaceAndPath("spell_atlas",
                "knowledge/" + school.getId().getNamespace() + "/" + school.getId().getPath());
    }

    /** Mana steps earned: one per {@code every} discovered spells. */
    public static int manaSteps(int discovered, int every) {
        // Integer division floors the result: 7 discovered with every = 3 gives 2 steps. A
        // non-positive every disables the mana reward instead of dividing by zero.
        return every <= 0 ? 0 : discovered / every;
    }

    public static boolean complete(List<AbstractSpell> spells, Set<String> known) {
        // An empty list is never complete, so a school without spells grants no power.
        return !spells.isEmpty() && spells.stream().allMatch(s -> known.contains(s.getSpellId()));
    }

    public static void apply(ServerPlayer player) {
        boolean on = AtlasConfig.KNOWLEDGE.get();
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        Set<String> known = data.spells();

        for (SchoolType school : SchoolRegistry.REGISTRY) {
            Holder<Attribute> power = SchoolAttributes.power(school);
            // Schools without a power attribute get no modifier at all.
            if (power == null) continue;
            boolean done = on && complete(AtlasSpells.forSchool(school), known);
            set(player, power, schoolId(school),
                    done ? AtlasConfig.KNOWLEDGE_SCHOOL.get() : 0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }

        // Only ids that AtlasSpells.counts accepts add toward mana steps.
        int discovered = (int) known.stream().filter(AtlasSpells::counts).count();
        // Example: every = 5, mana = 10 and 12 discovered gives 2 steps, which adds 20 max mana as
        // a flat value.
        int mana = manaSteps(discovered, AtlasConfig.KNOWLEDGE_MANA_EVERY.get())
                * AtlasConfig.KNOWLEDGE_MANA.get();
        set(player, AttributeRegistry.MAX_MANA, MANA, on ? mana : 0.0,
                AttributeModifier.Operation.ADD_VALUE);

        boolean all = on && complete(AtlasSpells.all(), known);
        set(player, AttributeRegistry.SPELL_POWER, COMPLETE,
                all ? AtlasConfig.KNOWLEDGE_COMPLETE.get() : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    /** Modifier present only when non-zero, and rewritten only when it changes. */
    private static void set(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id,
                            double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.getModifier(id);
        // A zero amount means the bonus should not exist, so any existing modifier is removed
        // rather than kept at zero.
        if (amount == 0.0) {
            if (existing != null) instance.removeModifier(id);
            return;
        }
        // The modifier is rewritten only when its amount or operation differs, so repeated apply
        // calls leave an unchanged one alone.
        if (existing == null || existing.amount() != amount || existing.operation() != operation) {
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }
}
