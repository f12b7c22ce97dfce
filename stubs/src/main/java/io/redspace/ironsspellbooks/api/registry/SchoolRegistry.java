// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: the nine schools of magic (irons_spellbooks:fire, ice, lightning, holy, ender, blood, evocation, nature, eldritch).
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.registries.SoundRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ItemStack;

import javax.annotation.Nullable;

/**
 * Fills a plain MappedRegistry with the nine schools as the class loads, and registers each
 * school's damage type from code. Iron's Spells 'n Spellbooks instead registers its schools
 * through a NeoForge deferred register.
 */
public final class SchoolRegistry {
    private SchoolRegistry() {
    }

    private static final ResourceKey<Registry<SchoolType>> SCHOOL_REGISTRY_KEY =
            ResourceKey.createRegistryKey(IronsSpellbooks.id("schools"));
    public static final Registry<SchoolType> REGISTRY = new MappedRegistry<>(SCHOOL_REGISTRY_KEY);

    public static final SchoolType FIRE = register("fire", 0xF3601C,
            AttributeRegistry.FIRE_SPELL_POWER, AttributeRegistry.FIRE_MAGIC_RESIST, SoundRegistry.FIRE_CAST);
    public static final SchoolType ICE = register("ice", 0x9CE1FF,
            AttributeRegistry.ICE_SPELL_POWER, AttributeRegistry.ICE_MAGIC_RESIST, SoundRegistry.ICE_CAST);
    public static final SchoolType LIGHTNING = register("lightning", 0x5CD3FF,
            AttributeRegistry.LIGHTNING_SPELL_POWER, AttributeRegistry.LIGHTNING_MAGIC_RESIST, SoundRegistry.LIGHTNING_CAST);
    public static final SchoolType HOLY = register("holy", 0xFFF2A8,
            AttributeRegistry.HOLY_SPELL_POWER, AttributeRegistry.HOLY_MAGIC_RESIST, SoundRegistry.HOLY_CAST);
    public static final SchoolType ENDER = register("ender", 0xB04FE0,
            AttributeRegistry.ENDER_SPELL_POWER, AttributeRegistry.ENDER_MAGIC_RESIST, SoundRegistry.ENDER_CAST);
    public static final SchoolType BLOOD = register("blood", 0xB01C1C,
            AttributeRegistry.BLOOD_SPELL_POWER, AttributeRegistry.BLOOD_MAGIC_RESIST, SoundRegistry.BLOOD_CAST);
    public static final SchoolType EVOCATION = register("evocation", 0xC8C8C8,
            AttributeRegistry.EVOCATION_SPELL_POWER, AttributeRegistry.EVOCATION_MAGIC_RESIST, SoundRegistry.EVOCATION_CAST);
    public static final SchoolType NATURE = register("nature", 0x5DBE3C,
            AttributeRegistry.NATURE_SPELL_POWER, AttributeRegistry.NATURE_MAGIC_RESIST, SoundRegistry.NATURE_CAST);
    public static final SchoolType ELDRITCH = register("eldritch", 0x1B7E7E,
            AttributeRegistry.ELDRITCH_SPELL_POWER, AttributeRegistry.ELDRITCH_MAGIC_RESIST, SoundRegistry.ELDRITCH_CAST);

    /** The school with that id, or null. */
    @Nullable
    public static SchoolType getSchool(ResourceLocation id) {
        return REGISTRY.get(id);
    }

    /** The school whose focus tag holds the stack's item, or null. */
    @Nullable
    public static SchoolType getSchoolFromFocus(ItemStack stack) {
        for (SchoolType school : REGISTRY) {
            if (stack.is(school.getFocus())) return school;
        }
        return null;
    }

    /**
     * Makes and registers a school; its damage type irons_spellbooks:&lt;name&gt;_magic goes into the
     * damage type registry.
     */
    private static SchoolType register(String name, int colour, Holder<Attribute> power, Holder<Attribute> resist,
                                       Holder<SoundEvent> castSound) {
        ResourceLocation id = IronsSpellbooks.id(name);
        ResourceKey<DamageType> damageType = ResourceKey.create(Registries.DAMAGE_TYPE, IronsSpellbooks.id(name + "_magic"));
        Registry.register(RegistryAccess.HOST.<DamageType>registryOrThrow(Registries.DAMAGE_TYPE), damageType,
                new DamageType("irons_spellbooks." + name + "_magic", 0.0F));
        SchoolType school = new SchoolType(id,
                TagKey.create(Registries.ITEM, IronsSpellbooks.id(name + "_focus")),
                Component.translatable("school.irons_spellbooks." + name)
                        .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(colour))),
                power, resist, castSound, damageType);
        return Registry.register(REGISTRY, id, school);
    }
}
