// Stand-in for Iron's Spells 'n Spellbooks (io.redspace.ironsspellbooks), not served by any registry: the five spell rarities, lowest first.
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import java.util.Locale;

public enum SpellRarity {
    COMMON(ChatFormatting.GRAY),
    UNCOMMON(ChatFormatting.GREEN),
    RARE(ChatFormatting.AQUA),
    EPIC(ChatFormatting.LIGHT_PURPLE),
    LEGENDARY(ChatFormatting.GOLD);

    private final ChatFormatting formatting;

    SpellRarity(ChatFormatting formatting) {
        this.formatting = formatting;
    }

    /** 0 for common up to 4 for legendary. */
    public int getValue() {
        return ordinal();
    }

    public MutableComponent getDisplayName() {
        return Component.translatable("rarity.irons_spellbooks." + name().toLowerCase(Locale.ROOT));
    }

    public ChatFormatting getChatFormatting() {
        return formatting;
    }
}
