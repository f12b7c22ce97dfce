package dev.zendera.spellatlas.client;

import dev.zendera.spellatlas.ClientAtlas;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.IPresetSpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.item.InkItem;
import io.redspace.ironsspellbooks.item.Scroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Where a spell comes from: the Anvil, loot, items whose preset spell containers carry it, and
 * mobs whose logged scrolls carry it.
 */
final class SpellSources {
    private SpellSources() {
    }

    /**
     * Filled lazily: spell id to the preset items that carry it, each item listed once.
     */
    private static Map<String, List<ItemStack>> carriers;

    private static Map<String, List<ItemStack>> carriers() {
        // Built on first use from the item registry as it stands then, and kept from then on.
        if (carriers == null) {
            Map<String, Set<Item>> found = new HashMap<>();
            for (Item item : BuiltInRegistries.ITEM) {
                // Scrolls are skipped even though they are preset containers.
                if (!(item instanceof IPresetSpellContainer preset) || item instanceof Scroll)
                    continue;

                try {
                    ItemStack stack = new ItemStack(item);
                    // A fresh stack has no spells until its preset is written into it.
                    preset.initializeSpellContainer(stack);
                    if (!ISpellContainer.isSpellContainer(stack)) continue;
                    for (SpellSlot slot : ISpellContainer.get(stack).getActiveSpells())
                        found.computeIfAbsent(slot.getSpell().getSpellId(),
                                k -> new LinkedHashSet<>()).add(item);
                } catch (RuntimeException | LinkageError ignored) {
                    // An item whose preset cannot be built here is simply skipped.
                }
            }
            carriers = new HashMap<>();
            found.forEach((id, items) -> carriers.put(id,
                    items.stream().map(ItemStack::new).toList()));
        }
        return carriers;
    }

    static List<ItemStack> carriers(AbstractSpell spell) {
        // A spell that no preset carries gets an empty list.
        return carriers().getOrDefault(spell.getSpellId(), List.of());
    }

    /**
     * Up to {@code max} items tagged as this school's focus.
     */
    static List<ItemStack> focus(SchoolType school, int max) {
        List<ItemStack> out = new ArrayList<>();
        BuiltInRegistries.ITEM.getTag(school.getFocus()).ifPresent(set -> {
            for (var h : set)
                if (out.size() < max) out.add(new ItemStack(h));
        });
        return out;
    }

    /**
     * The ink for the spell's rarity, or an empty stack if there is none.
     */
    static ItemStack ink(AbstractSpell spell) {
        try {
            InkItem ink = InkItem.getInkForRarity(SpellCard.rarity(spell));
            return ink == null ? ItemStack.EMPTY : new ItemStack(ink);
        } catch (RuntimeException e) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * The Anvil ingredients (a focus, the ink and paper), or empty when the spell is not craftable.
     */
    static List<ItemStack> forge(AbstractSpell spell) {
        if (!spell.allowCrafting()) return List.of();
        // With no focus-tagged items, the list holds only the ink, which may be empty, and paper.
        List<ItemStack> out = new ArrayList<>(focus(spell.getSchoolType(), 1));
        out.add(ink(spell));
        out.add(new ItemStack(Items.PAPER));
        return out;
    }

    /**
     * The mobs whose logged scrolls carry this spell, as your game names them — as far as your
     * bestiary has filed.
     */
    static List<String> droppedBy(AbstractSpell spell) {
        List<String> out = new ArrayList<>();
        for (String type : ClientAtlas.droppers(spell.getSpellId())) {
            ResourceLocation rl = ResourceLocation.tryParse(type);
            // Falls back to the raw type string when it does not parse or names no registered
            // entity.
            out.add(rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl)
                    ? BuiltInRegistries.ENTITY_TYPE.get(rl).getDescription().getString()
                    : type);
        }
        return out;
    }

    /**
     * One line on where to find the spell, leading with the Anvil and loot and naming only a few
     * items and mobs.
     */
    static Component summary(AbstractSpell spell) {
        List<String> parts = new ArrayList<>();
        if (spell.allowCrafting())
            parts.add(Component.translatable("spell_atlas.source.forge").getString());
        if (spell.allowLooting())
            parts.add(Component.translatable("spell_atlas.source.loot").getString());
        for (ItemStack s : carriers(spell)) {
            // Items fill the list only up to 4 entries and mobs up to 5, so with forge and loot
            // both listed there is room for two items and one mob.
            if (parts.size() >= 4) break;
            parts.add(s.getHoverName().getString());
        }
        for (String mob : droppedBy(spell)) {
            if (parts.size() >= 5) break;
            parts.add(mob);
        }

        var line = Component.translatable("spell_atlas.source.title").withStyle(ChatFormatting.GRAY);
        line.append(Component.literal(parts.isEmpty()
                ? Component.translatable("spell_atlas.source.unknown").getString()
                : String.join(", ", parts)).withStyle(ChatFormatting.WHITE));
        return line;
    }
}
