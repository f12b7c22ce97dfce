package dev.zendera.spellatlas.client;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Item icons for the book, taken from Iron's Spellbooks items. Ids resolve through the item
 * registry; an id that does not resolve falls back to a flat sprite.
 */
public final class BookIcons {
    /** Iron's Spellbooks registry namespace. */
    private static final String IRONS = "irons_spellbooks:";

    /** The item shown for each tab. */
    public static final Map<String, String> TAB_ITEMS = Map.ofEntries(
            Map.entry("SPELLS", IRONS + "scroll"),
            Map.entry("BOOK", IRONS + "iron_spell_book"),
            Map.entry("BUILDS", IRONS + "arcane_anvil"),
            Map.entry("PERKS", IRONS + "upgrade_orb"),
            Map.entry("CHALLENGES", IRONS + "bloody_vellum"),
            Map.entry("PACK", IRONS + "furled_map"),
            Map.entry("TROPHIES", IRONS + "gold_crown"),
            Map.entry("SHOP", IRONS + "arcane_essence"),
            Map.entry("RANKING", IRONS + "chronicle"),
            Map.entry("STATS", IRONS + "wayward_compass"));

    /** Fallback page item. */
    public static final String FALLBACK_PAGE = IRONS + "chronicle";

    /**
     * Ids that do not resolve are cached as EMPTY too, so a failed lookup is not repeated each
     * frame. Entries are never removed.
     */
    private static final Map<String, ItemStack> CACHE = new HashMap<>();

    private BookIcons() {}

    /** The stack for an item id, {@link ItemStack#EMPTY} when the id is unknown. Cached:
     *  these are drawn every frame. */
    public static ItemStack stack(@Nullable String id) {
        if (id == null) return ItemStack.EMPTY;
        return CACHE.computeIfAbsent(id, k -> {
            // tryParse returns null for a malformed id; that falls through to EMPTY.
            ResourceLocation rl = ResourceLocation.tryParse(k);
            if (rl != null && BuiltInRegistries.ITEM.containsKey(rl)) {
                Item item = BuiltInRegistries.ITEM.get(rl);
                // Air is mapped to EMPTY, so draw uses the fallback sprite instead of an invisible
                // item.
                return item == Items.AIR
                        ? ItemStack.EMPTY : new ItemStack(item);
            }
            return ItemStack.EMPTY;
        });
    }

    /** Draws the item when the id resolves, the flat fallback sprite otherwise. */
    public static void draw(GuiGraphics g, @Nullable String item,
                            ResourceLocation sprite, int x, int y) {
        ItemStack stack = stack(item);
        if (!stack.isEmpty()) {
            g.renderItem(stack, x, y);
        } else {
            // Blits the whole sprite as a 16×16 texture at 16×16 on screen.
            g.blit(sprite, x, y, 0, 0, 16, 16, 16, 16);
        }
    }
}
