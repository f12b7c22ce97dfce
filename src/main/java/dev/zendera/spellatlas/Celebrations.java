package dev.zendera.spellatlas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;


/** Firework celebrations over players, for finished challenges and newly earned titles. */
public final class Celebrations {
    /** Firework colours for finished challenges and new titles. */
    public static final int CHALLENGE = 0xFFD04A;
    public static final int TITLE = 0xD58BFF;

    /** A firework in flight: it rises above the player for RISE_TICKS ticks, then bursts in its colour. */
    private record Show(UUID player, int colour, int age) {}

    private static final int RISE_TICKS = 12;
    private static final List<Show> SHOWS = new ArrayList<>();

    private Celebrations() {}

    /** Queue a firework over the player. */
    public static void firework(ServerPlayer p, int colour) {
        // Fireworks are tracked by player UUID rather than by entity, so a firework whose player
        // logs out is dropped on the next tick instead of following a stale entity.
        SHOWS.add(new Show(p.getUUID(), colour, 0));
        p.level().playSound(null, p.blockPosition(), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1f, 1f);
    }

    /** The burst itself: the coloured "burst" effect plus vanilla firework sparks and sounds. */
    private static void burst(ServerLevel world, double x, double y, double z, int colour) {
        Fx.send(world, "burst", new Vec3(x, y, z), colour, 2.5f, 0.35f);
        world.sendParticles(ParticleTypes.FIREWORK, x, y, z, 20, 0.2, 0.2, 0.2, 0.15);
        world.playSound(null, x, y, z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.PLAYERS, 1.2f, 1f);
        world.playSound(null, x, y, z, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.PLAYERS, 0.8f, 1f);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        // advance every firework in flight; ones whose player left are dropped
        for (int i = SHOWS.size() - 1; i >= 0; i--) {
            // The list is walked from the end, so remove(i) never shifts an entry that is still to
            // be visited.
            var s = SHOWS.get(i);
            var p = server.getPlayerList().getPlayer(s.player());
            if (p == null) { SHOWS.remove(i); continue; }
            ServerLevel world = p.serverLevel();
            // With RISE_TICKS = 12, age 0 gives 1.2 + 3.0 * 1 / 12 = 1.45 and age 11 gives 4.2.
            // The burst height below is the top of this climb.
            double h = 1.2 + 3.0 * (s.age() + 1) / RISE_TICKS;   // height above the player at this step
            if (s.age() < RISE_TICKS) {
                // the climb trail: a firework spark and an electric flicker at the current height
                world.sendParticles(ParticleTypes.FIREWORK, p.getX(), p.getY() + h, p.getZ(), 1, 0.02, 0.0, 0.02, 0.01);
                world.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + h, p.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
                SHOWS.set(i, new Show(s.player(), s.colour(), s.age() + 1));
            } else {
                // Age reaches RISE_TICKS after 12 climb ticks, so the burst comes on the 13th tick
                // after launch.
                burst(world, p.getX(), p.getY() + 4.2, p.getZ(), s.colour());
                SHOWS.remove(i);
            }
        }

        // fireworks for new titles, found by comparing each player's titles every 40 ticks.
        // First pass after a login only records the titles, silently
        if (server.getTickCount() % 40 != 7) return;
        // This runs once every 40 ticks, on ticks where the count modulo 40 is 7.
        for (var p : server.getPlayerList().getPlayers()) {
            var now = new HashSet<>(Titles.earned(p));
            // put() returns null when the player has no entry yet. That first pass only stores the
            // set, so titles held at login never trigger a firework.
            var before = KNOWN_TITLES.put(p.getUUID(), now);
            if (before == null) continue;
            for (var id : now) if (!before.contains(id)) {
                p.sendSystemMessage(Component.translatable("spell_atlas.title.new", Titles.name(id)).withStyle(ChatFormatting.LIGHT_PURPLE));
                firework(p, TITLE);
            }
        }
    }

    /**
     * Entries are removed on logout, so a player who returns gets one more silent first pass.
     */
    private static final Map<UUID, Set<String>> KNOWN_TITLES = new HashMap<>();

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        KNOWN_TITLES.remove(event.getEntity().getUUID());
    }
}
