// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: the mana and cast time lines of a spell's tooltip.
package io.redspace.ironsspellbooks.util;

import io.redspace.ironsspellbooks.api.spells.CastType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class TooltipsUtils {
    private TooltipsUtils() {
    }

    public static MutableComponent getManaCostComponent(CastType castType, int manaCost) {
        return castType == CastType.CONTINUOUS
                ? Component.translatable("ui.irons_spellbooks.mana_cost_per_second", manaCost * 2)
                : Component.translatable("ui.irons_spellbooks.mana_cost", manaCost);
    }

    public static MutableComponent getCastTimeComponent(CastType castType, String castTime) {
        return switch (castType) {
            case CONTINUOUS -> Component.translatable("ui.irons_spellbooks.cast_continuous", castTime);
            case LONG -> Component.translatable("ui.irons_spellbooks.cast_long", castTime);
            default -> Component.translatable("ui.irons_spellbooks.cast_instant");
        };
    }
}
