// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.loot), not served by any registry: a loot table of weighted item entries with counts.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import java.util.ArrayList;
import java.util.List;

/**
 * The plain part of the game's format: pools with rolls, entries of type item (name, weight,
 * set_count) and empty. Conditions, other functions and nested tables are not rolled.
 */
public class LootTable {
    /**
     * Unlike the game, the number of times a pool rolls takes no bonus_rolls or luck into account.
     */
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    public List<ItemStack> getRandomItems(LootParams params) {
        RandomSource random = params.getLevel().getRandom();
        List<ItemStack> out = new ArrayList<>();
        for (Pool pool : pools) {
            int rolls = pool.rolls.get(random);
            int total = pool.entries.stream().mapToInt(Entry::weight).sum();
            for (int i = 0; i < rolls && total > 0; i++) {
                int pick = random.nextInt(total);
                for (Entry e : pool.entries) {
                    pick -= e.weight;
                    if (pick < 0) {
                        if (e.item != null && e.item != Items.AIR) {
                            int count = e.count.get(random);
                            // Unlike the game, a count above the item's stack size stays one stack
                            // here, so 100 of a 64-stack item is a single stack, where the game
                            // splits it.
                            if (count > 0) out.add(new ItemStack(e.item, count));
                        }
                        break;
                    }
                }
            }
        }
        return out;
    }

    /** Stand-in: reads a table from its JSON file (data/<ns>/loot_table/<path>.json). */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) {
            for (JsonElement p : json.getAsJsonArray("pools")) {
                JsonObject pool = p.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                if (pool.has("entries")) {
                    for (JsonElement en : pool.getAsJsonArray("entries")) entries.add(entry(en.getAsJsonObject()));
                }
                pools.add(new Pool(pool.has("rolls") ? number(pool.get("rolls")) : r -> 1, entries));
            }
        }
        return new LootTable(pools);
    }

    private static Entry entry(JsonObject json) {
        String type = json.has("type") ? json.get("type").getAsString() : "minecraft:item";
        int weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
        Item item = null;
        Count count = r -> 1;
        if (type.equals("minecraft:item") || type.equals("item")) {
            ResourceLocation id = ResourceLocation.tryParse(json.get("name").getAsString());
            item = id != null && BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
            if (json.has("functions")) {
                for (JsonElement f : json.getAsJsonArray("functions")) {
                    JsonObject fn = f.getAsJsonObject();
                    String name = fn.get("function").getAsString();
                    if (name.equals("minecraft:set_count") || name.equals("set_count")) count = number(fn.get("count"));
                }
            }
        }
        return new Entry(item, weight, count);
    }

    /** A constant, or {min, max} drawn evenly, or {n, p} binomial. */
    private static Count number(JsonElement json) {
        if (json.isJsonPrimitive()) {
            int n = (int) Math.floor(json.getAsFloat());
            return r -> n;
        }
        JsonObject o = json.getAsJsonObject();
        if (o.has("n")) {
            int n = o.get("n").getAsInt();
            float p = o.get("p").getAsFloat();
            return r -> {
                int hits = 0;
                for (int i = 0; i < n; i++) if (r.nextFloat() < p) hits++;
                return hits;
            };
        }
        float min = o.get("min").getAsFloat(), max = o.get("max").getAsFloat();
        // Unlike the game's uniform draw, which gives each whole number from min to max the same
        // chance, rounding here halves the odds of the ends: {1, 3} gives 1 and 3 a quarter each
        // and 2 a half.
        return r -> Math.round(min + r.nextFloat() * (max - min));
    }

    private interface Count {
        int get(RandomSource random);
    }

    private record Pool(Count rolls, List<Entry> entries) {
    }

    private record Entry(Item item, int weight, Count count) {
    }
}
