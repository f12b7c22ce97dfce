// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: one setting of a spell's config file, with its JSON key and codec.
package io.redspace.ironsspellbooks.api.config;

import com.mojang.serialization.Codec;
import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import net.minecraft.resources.ResourceLocation;

import java.util.Locale;

public record SpellConfigParameter<T>(ResourceLocation key, Codec<T> datatype) {
    public static final SpellConfigParameter<Boolean> ENABLED = of("enabled", Codec.BOOL);
    public static final SpellConfigParameter<SchoolType> SCHOOL = of("school",
            ResourceLocation.CODEC.xmap(SchoolRegistry::getSchool, SchoolType::getId));
    public static final SpellConfigParameter<Integer> MAX_LEVEL = of("max_level", Codec.INT);
    public static final SpellConfigParameter<SpellRarity> MIN_RARITY = of("min_rarity",
            Codec.STRING.xmap(s -> SpellRarity.valueOf(s.toUpperCase(Locale.ROOT)), r -> r.name().toLowerCase(Locale.ROOT)));
    public static final SpellConfigParameter<Double> COOLDOWN_IN_SECONDS = of("cooldown_in_seconds", Codec.DOUBLE);
    public static final SpellConfigParameter<Boolean> ALLOW_CRAFTING = of("allow_crafting", Codec.BOOL);
    public static final SpellConfigParameter<Double> POWER_MULTIPLIER = of("power_multiplier", Codec.DOUBLE);
    public static final SpellConfigParameter<Double> MANA_MULTIPLIER = of("mana_multiplier", Codec.DOUBLE);

    private static <T> SpellConfigParameter<T> of(String name, Codec<T> codec) {
        return new SpellConfigParameter<>(IronsSpellbooks.id(name), codec);
    }
}
