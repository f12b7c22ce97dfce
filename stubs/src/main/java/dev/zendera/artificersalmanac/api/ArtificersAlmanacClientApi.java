// Stand-in for Artificer's Almanac (dev.zendera.artificersalmanac), not served by any registry: the local player's almanac counts and the almanac screen.
package dev.zendera.artificersalmanac.api;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;

public final class ArtificersAlmanacClientApi {

    /** Materials and legendary parts the collection holds. */
    private static final int COLLECTION_SIZE = 24;

    /** How often the almanac was opened. */
    public static int opened;

    private ArtificersAlmanacClientApi() {
    }

    public static void openAlmanac() {
        opened++;
        LogUtils.getLogger().info("Artificer's Almanac: opened");
    }

    /** The local player's counter; table_tier starts at 1. */
    public static int count(String counter) {
        var player = Minecraft.getInstance().player;
        if (player == null) return 0;
        int n = ArtificersAlmanacApi.count(player.getUUID(), counter);
        return counter.equals("table_tier") ? 1 + n : n;
    }

    public static int collected() {
        return Math.min(COLLECTION_SIZE, count("material") + count("legendary"));
    }

    public static int collectionSize() {
        return COLLECTION_SIZE;
    }
}
