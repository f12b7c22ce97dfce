package dev.zendera.spellatlas.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * "What gear boosts this stat?" — finds items whose default modifiers (every equipment
 * slot, plus curios slots when Curios is loaded) raise an attribute, keeping each item's
 * largest boost.
 *
 * Built incrementally: each call to work() walks the item registry for a small time
 * budget, and once the walk is finished the ranked index is built.
 */
final class GearFinder {

    /**
     * Spreads the walk over several calls instead of stalling one.
     */
    private static final long BUDGET_NANOS = 4_000_000L; // 4 ms per call

    private record Hit(Item item, double amount) {
    }

    /** attribute → item → boost (fed while walking, turned into index when done). */
    private static Map<Attribute, Map<Item, Double>> acc;
    private static Iterator<Item> pending; // null = idle

    /** The finished index (attribute → items ranked strongest-first). */
    private static Map<Attribute, List<Hit>> index;

    private GearFinder() {
    }

    private static void add(final Item item, final Holder<Attribute> attr, final AttributeModifier m) {
        // flat additions to attributes whose default is 50 or more are scaled down by 100
        double amount = m.operation() == AttributeModifier.Operation.ADD_VALUE
                && attr.value().getDefaultValue() >= 50.0 ? m.amount() / 100.0 : m.amount();
        // Non-positive boosts are dropped; an item's boosts across slots keep only the largest,
        // not the sum.
        if (amount > 0) acc.computeIfAbsent(attr.value(), k -> new HashMap<>()).merge(item, amount, Math::max);
    }

    /** Do a slice of the registry walk, then finalise; no-op once the index exists. */
    private static void work(final Player player) {
        if (index != null) return;
        if (pending == null) {
            pending = BuiltInRegistries.ITEM.iterator();
            acc = new HashMap<>();
        }
        final boolean curios = ModList.get().isLoaded("curios");
        final long end = System.nanoTime() + BUDGET_NANOS;
        // The time is checked between items, so one slow item can overrun the budget.
        while (pending.hasNext() && System.nanoTime() < end) {
            final Item item = pending.next();
            // An item that throws is skipped rather than ending the walk.
            try {
                final ItemStack stack = new ItemStack(item);
                for (final EquipmentSlot slot : EquipmentSlot.values()) {
                    stack.forEachModifier(slot, (a, m) -> add(item, a, m));
                }
                if (curios) CuriosSources.defaults(stack, player, (a, m) -> add(item, a, m));
            } catch (final RuntimeException | LinkageError ignored) {
            }
        }
        if (!pending.hasNext()) {
            final Map<Attribute, List<Hit>> done = new HashMap<>();
            acc.forEach((attr, items) -> {
                final List<Hit> hits = new ArrayList<>();
                items.forEach((item, amount) -> hits.add(new Hit(item, amount)));
                // Items with equal boosts keep HashMap order, which is not defined.
                hits.sort(Comparator.comparingDouble(Hit::amount).reversed());
                done.put(attr, hits);
            });
            // Once set, the index is kept and later calls return straight away.
            index = done;
            acc = null;
            pending = null;
        }
    }

    /**
     * Items that boost the attribute, strongest first, as one stack each.
     * {@code null} while the index is still being built.
     */
    static List<ItemStack> boosting(final Player player, final Holder<Attribute> attribute, final int max) {
        work(player);
        if (index == null) return null;                  // still indexing
        // Checked after work() so a call without an attribute still advances the walk.
        if (attribute == null) return List.of();         // done: no such stat
        // A negative max throws from limit().
        return index.getOrDefault(attribute.value(), List.of()).stream()
                .limit(max)
                .map(h -> new ItemStack(h.item()))
                .toList();
    }

}
