package dev.zendera.spellatlas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Compendium of Beasts: a player's knowledge of a mob type climbs with their kill count.
 * Tiers: Unmet -> Seen -> Defeated (1 kill) -> Veteran -> Master. A page completes once every
 * species in it (grouped by dimension or by mod) has been defeated.
 */
public final class BeastKnowledge {
    public static final int UNMET = 0, SEEN = 1, DEFEATED = 2, VETERAN = 3, MASTER = 4;

    private BeastKnowledge() {}

    /**
     * Kill thresholds for Veteran and Master from the balance config; for bosses each is divided
     * (rounding up) by {@code bestiary.bossDivisor}. Veteran is at least 2, Master above Veteran.
     */
    public static int[] thresholds(boolean boss) {
        int veteran = Math.max(2, Balance.i("bestiary.veteranKills"));
        int master = Math.max(veteran + 1, Balance.i("bestiary.masterKills"));

        if (boss) {
            int divisor = Math.max(1, Balance.i("bestiary.bossDivisor"));
            veteran = Math.max(2, (veteran + divisor - 1) / divisor);
            master = Math.max(veteran + 1, (master + divisor - 1) / divisor);
        }
        return new int[]{veteran, master};
    }

    public static int tier(int kills, boolean seen, boolean boss) {
        int[] t = thresholds(boss);
        return tier(kills, seen, t[0], t[1]);
    }

    public static int tier(AtlasData data, String type) {
        return tier(data.hunts().getOrDefault(type, 0), data.beastSeen().contains(type), boss(type));
    }

    public static int tier(int kills, boolean seen, int veteran, int master) {
        if (kills >= master) return MASTER;
        if (kills >= veteran) return VETERAN;
        if (kills >= 1) return DEFEATED;
        return seen ? SEEN : UNMET;
    }

    public record Mob(String type, String dimension) {}

    /** Page id for a dimension. */
    public static String dimensionGroup(String dimension) { return "dim:" + dimension; }

    /** Page id for the mod that adds a mob type. */
    public static String modGroup(String type) {
        ResourceLocation rl = ResourceLocation.tryParse(type);
        return "mod:" + (rl == null ? "?" : rl.getNamespace());
    }

    /** Groups the known mobs by page id, each page's types sorted. */
    public static Map<String, List<String>> groups(Collection<Mob> mobs, boolean byDimension) {
        Map<String, List<String>> out = new TreeMap<>();
        for (Mob mob : mobs) {
            String id = byDimension
                    ? dimensionGroup(mob.dimension().isEmpty() ? "unknown" : mob.dimension())
                    : modGroup(mob.type());
            List<String> list = out.computeIfAbsent(id, k -> new ArrayList<>());
            if (!list.contains(mob.type())) list.add(mob.type());
        }
        out.values().forEach(Collections::sort);
        return out;
    }

    /** The page ids with at least {@code min} species, every one of which satisfies {@code defeated}. */
    public static List<String> finished(Map<String, List<String>> groups, Predicate<String> defeated, int min) {
        List<String> out = new ArrayList<>();
        groups.forEach((id, members) -> {
            if (members.size() >= min && members.stream().allMatch(defeated)) out.add(id);
        });
        return out;
    }

    /** Whether the type counts as a boss for the kill thresholds. */
    private static boolean boss(String type) {
        return HunterEvents.isBoss(type);
    }

    public static boolean master(AtlasData data, String type) {
        return tier(data, type) >= MASTER;
    }

    private static List<Mob> mobs(ServerPlayer player) {
        return Bestiary.get(player.server).mobs();
    }

    /** Records a first sighting, unless the mob type has already been killed. */
    public static void see(ServerPlayer player, String type) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        if (data.hunts().getOrDefault(type, 0) > 0) return; // already past Seen — never regress
        if (data.beastSeen().add(type)) {
            player.setData(SpellAtlas.DISCOVERED, data);
            announce(player, type, SEEN);
            sync(player);
            TreePoints.bestiary(player, type, SEEN);
        }
    }

    /**
     * Applies new kill progress: announces and rewards a tier-up, and checks for finished pages when
     * the species just became Defeated.
     */
    public static void killed(ServerPlayer player, String type, int before, int after) {
        boolean boss = boss(type);
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);

        boolean seen = data.beastSeen().contains(type);
        int was = tier(before, seen, boss);
        int now = tier(after, seen, boss);
        if (now > was) {
            announce(player, type, now);
            TreePoints.bestiary(player, type, now);
        }
        // a species just turned Defeated — maybe the last hole in its page
        if (was < DEFEATED && now >= DEFEATED) check(player);

        sync(player);
    }

    /** Completes any newly-filled pages by scanning every page. */
    public static void check(ServerPlayer player) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        List<Mob> mobs = mobs(player);
        int min = Math.max(1, Balance.i("bestiary.groupMin"));
        Predicate<String> defeated = t -> data.hunts().getOrDefault(t, 0) > 0;
        boolean any = false;
        for (boolean byDimension : new boolean[]{true, false}) {
            for (String id : finished(groups(mobs, byDimension), defeated, min)) {
                if (!data.beastDone().add(id)) continue;
                any = true;
                player.sendSystemMessage(Component.translatable("spell_atlas.codex.page_done",
                        pageName(id), Titles.name("beast:" + id)).withStyle(ChatFormatting.GOLD));
                Celebrations.firework(player, 0xFFD04A);
                TreePoints.award(player, Balance.i("tree.pageDone"), "page");
            }
        }
        if (any) {
            player.setData(SpellAtlas.DISCOVERED, data);
            ProgressEvents.sendTitles(player);
        }
    }

    /** A page's title: the dimension's path in words, or the mod's display name. */
    public static Component pageName(String group) {
        if (group.startsWith("dim:")) {
            ResourceLocation rl = ResourceLocation.tryParse(group.substring(4));
            return Component.literal(rl == null
                    ? group.substring(4) : words(rl.getPath()));
        }
        return Component.literal(modName(group.substring(4)));
    }

    private static String words(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("[_/]")) {
            if (part.isEmpty()) continue;
            sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    private static String modName(String namespace) {
        return ModList.get().getModContainerById(namespace)
                .map(c -> c.getModInfo().getDisplayName())
                .orElse(words(namespace));
    }

    private static void announce(ServerPlayer player, String type, int tier) {
        ResourceLocation rl = ResourceLocation.tryParse(type);
        if (rl == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) return;
        player.displayClientMessage(Component.translatable("spell_atlas.codex.tier_up",
                        BuiltInRegistries.ENTITY_TYPE.get(rl).getDescription(), Mastery.roman(tier))
                .withStyle(ChatFormatting.AQUA), true);
    }

    /** Players within range of the caster see the beast. */
    public static void castNear(LivingEntity caster, String type) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        double range = Balance.d("bestiary.seenRange");

        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(caster) <= range * range) see(player, type);
        }
    }

    /** Ships the player's seen beasts and completed pages to their client. */
    public static void sync(ServerPlayer player) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        PacketDistributor.sendToPlayer(player,
                new AtlasPayloads.BeastLog(List.copyOf(data.beastSeen()), List.copyOf(data.beastDone())));
    }
}
