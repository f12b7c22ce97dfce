package dev.zendera.spellatlas;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Tells the player's own map about a spot. Both Xaero's Minimap/World Map and
 * JourneyMap pick up a waypoint from a chat message in their own format, so
 * this is one message per map.
 *
 * <p>Only sent to players whose client reported an installed map.
 */
public final class Waypoints {

    // Flags, as the client said what it found.
    private static final int XAERO = 1;
    /**
     * These are bit flags, so a client with both maps is stored as 3.
     */
    private static final int JOURNEYMAP = 2;

    /**
     * A player who never reported, or has logged out, reads as 0 here.
     */
    private static final Map<UUID, Integer> MAPS = new HashMap<>();

    private Waypoints() {
    }

    /**
     * Records which maps this player's client has.
     */
    public static void setMaps(ServerPlayer player, boolean xaero, boolean journeymap) {
        // Each report replaces the last one. Xaero alone gives 1, and journeymap alone gives 2.
        MAPS.put(player.getUUID(), (xaero ? XAERO : 0) | (journeymap ? JOURNEYMAP : 0));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        MAPS.remove(event.getEntity().getUUID());
    }

    /**
     * Whether this player has a map to point with.
     */
    public static boolean hasMap(ServerPlayer player) {
        return MAPS.getOrDefault(player.getUUID(), 0) != 0;
    }

    /**
     * Adds the marker for this player, in the overworld.
     */
    public static void send(ServerPlayer player, String name, BlockPos pos, int xaeroColour) {
        send(player, name, pos, xaeroColour, "minecraft:overworld");
    }

    /**
     * Adds the marker for this player in the given dimension.
     */
    public static void send(ServerPlayer player, String name, BlockPos pos, int xaeroColour, String dim) {
        int maps = MAPS.getOrDefault(player.getUUID(), 0);
        // Both formats break on characters that mean something to them (`:`
        // separates Xaero's fields, `"` and `,` end JourneyMap's), so only
        // letters, digits and spaces are kept.
        String safe = name.replaceAll("[^A-Za-z0-9 ]", "").trim();
        // The fallback is also needed because the XAERO line takes the first character. A name
        // made only of symbols or non-Latin letters, such as "!!", is empty by this point.
        if (safe.isEmpty()) {
            safe = "Spell Atlas";
        }
        if ((maps & XAERO) != 0) {
            // safe is never empty here, so substring(0, 1) cannot throw.
            String initial = safe.substring(0, 1).toUpperCase(Locale.ROOT);
            // The last field names the waypoint list of the dimension.
            player.sendSystemMessage(Component.literal(
                    "xaero-waypoint:" + safe + ":" + initial + ":"
                            + pos.getX() + ":" + pos.getY() + ":" + pos.getZ()
                            + ":" + xaeroColour + ":false:0:"
                            + "Internal-" + xaeroDim(dim) + "-waypoints"));
        }
        if ((maps & JOURNEYMAP) != 0) {
            player.sendSystemMessage(Component.literal(
                    "[name:\"" + safe + "\", x:" + pos.getX() + ", y:" + pos.getY() + ", z:" + pos.getZ()
                            + ", dim:" + dim + "]"));
        }
    }

    /**
     * The name Xaero uses for a dimension in its waypoint lists. Other ids use
     * the {@code dim%<namespace>$<path>} form.
     */
    static String xaeroDim(String dim) {
        // A modded id such as "mymod:sky" becomes "dim%mymod$sky".
        return switch (dim) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "the_nether";
            case "minecraft:the_end" -> "the_end";
            default -> "dim%" + dim.replace(':', '$');
        };
    }

    /**
     * A readable name from an id: the path, split at underscores, with each
     * word capitalised.
     */
    static String words(String id) {
        // An id without ':' keeps its whole text, since indexOf gives -1 and substring starts at
        // 0. "minecraft:blast_furnace" becomes "Blast Furnace".
        String path = id.substring(id.indexOf(':') + 1).replace('_', ' ');
        StringBuilder out = new StringBuilder();
        for (String w : path.split(" ")) {
            // Double underscores leave empty words, which are skipped so no double spaces appear.
            // Only the first letter of each word is changed.
            if (!w.isEmpty()) {
                out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
        }
        return out.toString();
    }
}
