// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: Iron's server config (the rarity brackets) and each spell's settings.
package io.redspace.ironsspellbooks.config;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import net.neoforged.neoforge.common.ModConfigSpec;

import java.util.List;

public final class ServerConfigs {
    private ServerConfigs() {
    }

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /** The share of a spell's levels each rarity takes, common first; they add up to 1. */
    public static final ModConfigSpec.ConfigValue<List<? extends Double>> RARITY_CONFIG = BUILDER
            .comment("Share of a spell's levels per rarity, common to legendary.")
            .defineListAllowEmpty("rarityConfig", List.of(0.3, 0.25, 0.2, 0.15, 0.1), () -> 0.0, o -> o instanceof Double);

    public static final ModConfigSpec SPEC = BUILDER.build();

    /** A spell's multipliers; every spell of the stand-in keeps the defaults. */
    public record SpellConfigParameters(double powerMultiplier, double manaMultiplier) {
    }

    private static final SpellConfigParameters DEFAULTS = new SpellConfigParameters(1.0, 1.0);

    public static SpellConfigParameters getSpellConfig(AbstractSpell spell) {
        return DEFAULTS;
    }
}
