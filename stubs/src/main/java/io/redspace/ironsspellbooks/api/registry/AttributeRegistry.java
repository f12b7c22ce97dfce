// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: Iron's attributes (mana, spell power, resistances, per-school power and resistance), registered under irons_spellbooks.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import java.util.ArrayList;
import java.util.List;

public final class AttributeRegistry {
    private AttributeRegistry() {
    }

    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, IronsSpellbooks.MODID);
    private static final List<DeferredHolder<Attribute, Attribute>> ALL = new ArrayList<>();

    public static final DeferredHolder<Attribute, Attribute> MAX_MANA = register("max_mana", 100, 0, 1_000_000);
    public static final DeferredHolder<Attribute, Attribute> MANA_REGEN = multiplier("mana_regen");
    public static final DeferredHolder<Attribute, Attribute> COOLDOWN_REDUCTION = multiplier("cooldown_reduction");
    public static final DeferredHolder<Attribute, Attribute> SPELL_POWER = multiplier("spell_power");
    public static final DeferredHolder<Attribute, Attribute> SPELL_RESIST = multiplier("spell_resist");
    public static final DeferredHolder<Attribute, Attribute> CAST_TIME_REDUCTION = multiplier("cast_time_reduction");
    public static final DeferredHolder<Attribute, Attribute> SUMMON_DAMAGE = multiplier("summon_damage");
    public static final DeferredHolder<Attribute, Attribute> CASTING_MOVESPEED = multiplier("casting_movespeed");

    public static final DeferredHolder<Attribute, Attribute> FIRE_MAGIC_RESIST = multiplier("fire_magic_resist");
    public static final DeferredHolder<Attribute, Attribute> ICE_MAGIC_RESIST = multiplier("ice_magic_resist");
    public static final DeferredHolder<Attribute, Attribute> LIGHTNING_MAGIC_RESIST = multiplier("lightning_magic_resist");
    public static final DeferredHolder<Attribute, Attribute> HOLY_MAGIC_RESIST = multiplier("holy_magic_resist");
    public static final DeferredHolder<Attribute, Attribute> ENDER_MAGIC_RESIST = multiplier("ender_magic_resist");
    public static final DeferredHolder<Attribute, Attribute> BLOOD_MAGIC_RESIST = multiplier("blood_magic_resist");
    public static final DeferredHolder<Attribute, Attribute> EVOCATION_MAGIC_RESIST = multiplier("evocation_magic_resist");
    public static final DeferredHolder<Attribute, Attribute> NATURE_MAGIC_RESIST = multiplier("nature_magic_resist");
    public static final DeferredHolder<Attribute, Attribute> ELDRITCH_MAGIC_RESIST = multiplier("eldritch_magic_resist");

    public static final DeferredHolder<Attribute, Attribute> FIRE_SPELL_POWER = multiplier("fire_spell_power");
    public static final DeferredHolder<Attribute, Attribute> ICE_SPELL_POWER = multiplier("ice_spell_power");
    public static final DeferredHolder<Attribute, Attribute> LIGHTNING_SPELL_POWER = multiplier("lightning_spell_power");
    public static final DeferredHolder<Attribute, Attribute> HOLY_SPELL_POWER = multiplier("holy_spell_power");
    public static final DeferredHolder<Attribute, Attribute> ENDER_SPELL_POWER = multiplier("ender_spell_power");
    public static final DeferredHolder<Attribute, Attribute> BLOOD_SPELL_POWER = multiplier("blood_spell_power");
    public static final DeferredHolder<Attribute, Attribute> EVOCATION_SPELL_POWER = multiplier("evocation_spell_power");
    public static final DeferredHolder<Attribute, Attribute> NATURE_SPELL_POWER = multiplier("nature_spell_power");
    public static final DeferredHolder<Attribute, Attribute> ELDRITCH_SPELL_POWER = multiplier("eldritch_spell_power");

    /** Every attribute above, as given to each living entity type. */
    public static List<DeferredHolder<Attribute, Attribute>> all() {
        return List.copyOf(ALL);
    }

    /** A multiplier attribute: 1 is normal, 1.15 is 15% more. */
    private static DeferredHolder<Attribute, Attribute> multiplier(String name) {
        return register(name, 1.0, 0, 10);
    }

    private static DeferredHolder<Attribute, Attribute> register(String name, double base, double min, double max) {
        DeferredHolder<Attribute, Attribute> holder = ATTRIBUTES.register(name, () -> new RangedAttribute(
                "attribute.irons_spellbooks." + name, base, min, max));
        ALL.add(holder);
        return holder;
    }
}
