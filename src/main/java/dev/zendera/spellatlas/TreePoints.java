package dev.zendera.spellatlas;

import dev.zendera.spellatlas.api.TreePointsEarnedEvent;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tree points, earned from bestiary knowledge. Each knowledge tier of a creature type (see {@link BeastKnowledge#tier})
 * pays its points once, recorded in the player's claimed set. Boss types pay ×{@code bossMultiplier}. All numbers come
 * from the balance file.
 */
public final class TreePoints {

    private TreePoints() {
    }

    /**
     * The points a knowledge tier is worth, from balance.
     *
     * @param tier the tier, 1 seen, then defeated, then veteran, then master
     * @return the points for that tier, 0 for any other tier
     */
    public static int tierPoints(int tier) {
        // Tiers outside 1..4, including 0 and negatives, are worth 0.
        return switch (tier) {
            case 1 -> Balance.i("tree.beastSeen");
            case 2 -> Balance.i("tree.beastDefeated");
            case 3 -> Balance.i("tree.beastVeteran");
            case 4 -> Balance.i("tree.beastMaster");
            default -> 0;
        };
    }

    /** The persistent key "tp:beast:&lt;type&gt;:&lt;tier&gt;" under which a claimed tier is recorded so it is never credited twice. */
    public static String claimKey(String type, int tier) {
        // These keys are stored in saved data. Changing the format would make every
        // already-claimed tier payable again.
        return "tp:beast:" + type + ":" + tier;
    }

    /**
     * Claims every tier in {@code 1..tier} not yet claimed for a creature type and returns the total points owed, ×boss
     * multiplier when it is a boss. Marks them claimed; the caller persists the data. Tiers already in {@code claimed}
     * are skipped.
     *
     * @param claimed the claimed keys, mutated to record the newly-claimed ones
     * @param type    the creature type, used in the claim keys
     * @param tier    the creature's current knowledge tier
     * @param boss    whether the type is a boss, which multiplies the total
     * @return the points owed for the newly-claimed tiers, 0 when nothing was new
     */
    public static int claimTiers(Set<String> claimed, String type, int tier, boolean boss) {
        int sum = 0;
        // Set.add returns false for a key already present, so each tier pays at most once. With
        // tiers 1 and 2 claimed and tier 4 reached, only tiers 3 and 4 pay. A tier is marked
        // claimed even when it is worth 0.
        for (int t = 1; t <= tier; t++) if (claimed.add(claimKey(type, t))) sum += tierPoints(t);
        // A multiplier below 1 counts as 1. A boss sum of 6 with multiplier 3 gives 18.
        return boss ? sum * Math.max(1, Balance.i("tree.bossMultiplier")) : sum;
    }

    /**
     * Credits tree points to a player and notifies them, a no-op when the tree is off or the amount is nothing. A
     * {@link TreePointsEarnedEvent} fires first, and a cancel or changed amount is honoured.
     *
     * @param player the recipient
     * @param points the amount, 0 or below does nothing
     * @param reason the {@code spell_atlas.tree.reason.*} token shown in the gain line
     */
    public static void award(ServerPlayer player, int points, String reason) {
        if (!AtlasConfig.SHOP.get() || points <= 0) return;
        // Listeners may change or cancel the award.
        TreePointsEarnedEvent event = NeoForge.EVENT_BUS.post(new TreePointsEarnedEvent(player, points, reason));
        // A listener that sets the points to 0 or below has the same effect as cancelling.
        if (event.isCanceled() || event.getPoints() <= 0) return;
        points = event.getPoints();
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        data.addTreePoints(points);
        player.setData(SpellAtlas.DISCOVERED, data);
        player.sendSystemMessage(Component.translatable("spell_atlas.tree.gained", points,
                Component.translatable("spell_atlas.tree.reason." + reason)).withStyle(ChatFormatting.AQUA));
        sync(player);
    }

    /**
     * Credits the points for any unclaimed tiers up to a creature type's current knowledge tier.
     *
     * @param player the player
     * @param type   the creature type, used for the claim keys and the boss check
     * @param tier   the creature's current knowledge tier
     */
    public static void bestiary(ServerPlayer player, String type, int tier) {
        if (!AtlasConfig.SHOP.get() || tier <= 0) return;
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        // Claims are stored before the award, so tiers whose award a listener cancels stay claimed
        // and are not paid later.
        int points = claimTiers(data.claimed(), type, tier, HunterEvents.isBoss(type));
        player.setData(SpellAtlas.DISCOVERED, data);
        award(player, points, "bestiary");
    }

    /**
     * Backfills tree points for a player's existing bestiary. Walks every type in their hunts and sightings, claiming any
     * tier not yet paid.
     *
     * @param player the player whose knowledge is backfilled
     */
    public static void catchUp(ServerPlayer player) {
        if (!AtlasConfig.SHOP.get()) return;
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        // The key set is copied into a new set, so adding sightings leaves the hunt data
        // untouched. Each type appears once.
        Set<String> types = new HashSet<>(data.hunts().keySet());
        types.addAll(data.beastSeen());
        int sum = 0;
        for (String type : types)
            sum += claimTiers(data.claimed(), type, BeastKnowledge.tier(data, type), HunterEvents.isBoss(type));
        player.setData(SpellAtlas.DISCOVERED, data);
        // The backfill is paid as a single award with one message, and nothing is paid when the
        // total is 0.
        award(player, sum, "bestiary");
    }

    /** Sends the player's current tree balance, lifetime total, spent points and whether the tree is enabled. */
    public static void sync(ServerPlayer player) {
        AtlasData data = player.getData(SpellAtlas.DISCOVERED);
        PacketDistributor.sendToPlayer(player, new AtlasPayloads.TreeState(
                data.treePoints(), data.treeEarned(), data.treeSpent(), ShopTree.enabled()));
    }
}
