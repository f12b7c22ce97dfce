// Stand-in for Artificer's Almanac (dev.zendera.artificersalmanac), not served by any registry: the almanac's counters, titles, perk stages, bonus loot and imbued spells, in memory.
package dev.zendera.artificersalmanac.api;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;

public final class ArtificersAlmanacApi {

    /** A perk the almanac adds to the shop: id, rarity, the perk it requires ("" for none), stage. */
    public record PerkStage(String id, int rarity, String requires, int stage) {}

    /** A title: earned once the counter reaches the count. */
    private record Title(String id, String name, String counter, int count, String bonus) {}

    private static final List<Title> TITLES = List.of(
            new Title("artificers_almanac:apprentice_smith", "Apprentice Smith", "forged", 1, "+1 table tier"),
            new Title("artificers_almanac:seal_breaker", "Seal Breaker", "seals", 3, "Seals break faster"),
            new Title("artificers_almanac:vault_delver", "Vault Delver", "vaults", 1, "Better vault loot"));

    private static final List<PerkStage> PERKS = List.of(
            new PerkStage("artifice_tinkerer", 1, "", 1),
            new PerkStage("artifice_reforger", 2, "artifice_tinkerer", 2),
            new PerkStage("artifice_master", 4, "artifice_reforger", 3));

    /** Counters per player. */
    static final Map<UUID, Map<String, Integer>> COUNTERS = new ConcurrentHashMap<>();

    /** Spells imbued into stacks, by stack identity. */
    private static final Map<ItemStack, Map.Entry<String, Integer>> IMBUED = Collections.synchronizedMap(new WeakHashMap<>());

    private ArtificersAlmanacApi() {
    }

    /** The almanac's part when a player forges, salvages, breaks a seal...: count, then post the event. */
    public static void progress(ServerPlayer player, String counter, int amount) {
        COUNTERS.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>()).merge(counter, amount, Integer::sum);
        NeoForge.EVENT_BUS.post(new ArtificerProgressEvent(player, counter, amount));
    }

    static int count(UUID player, String counter) {
        return COUNTERS.getOrDefault(player, Map.of()).getOrDefault(counter, 0);
    }

    public static List<PerkStage> perkStages() {
        return PERKS;
    }

    public static MutableComponent perkDescription(String id) {
        return Component.literal("Almanac perk " + id);
    }

    /** Gives the player almanac loot of the tier (counted as bonus_loot). */
    public static void bonusLoot(ServerPlayer player, int tier) {
        COUNTERS.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>()).merge("bonus_loot", 1, Integer::sum);
        LogUtils.getLogger().info("Artificer's Almanac: bonus loot of tier {} for {}", tier, player.getUUID());
    }

    public static List<String> titles() {
        return TITLES.stream().map(Title::id).toList();
    }

    public static List<String> earnedTitles(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        for (Title t : TITLES) if (count(player.getUUID(), t.counter()) >= t.count()) out.add(t.id());
        return out;
    }

    public static MutableComponent titleName(String id) {
        return Component.literal(title(id).name());
    }

    public static Component titleRequirement(String id) {
        Title t = title(id);
        return Component.literal(t.count() + " " + t.counter());
    }

    public static Component titleBonus(String id) {
        return Component.literal(title(id).bonus());
    }

    /** Imbues a spell into a stack, as the almanac's imbuing does. */
    public static void imbue(ItemStack stack, String spellId, int level) {
        IMBUED.put(stack, Map.entry(spellId, level));
    }

    /** The spell id imbued into the stack, or "" when none. */
    public static String imbuedSpell(ItemStack stack) {
        var e = IMBUED.get(stack);
        return e == null ? "" : e.getKey();
    }

    public static int imbuedLevel(ItemStack stack) {
        var e = IMBUED.get(stack);
        return e == null ? 0 : e.getValue();
    }

    private static Title title(String id) {
        for (Title t : TITLES) if (t.id().equals(id)) return t;
        return new Title(id, id, "", 0, "");
    }
}
