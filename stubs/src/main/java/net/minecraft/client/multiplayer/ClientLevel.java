// Stand-in for Minecraft's client (net.minecraft.client.multiplayer), not served by any registry: the client's view of the world: the integrated server's level, read in place (both share memory), particles recorded.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Answers entity, player, block, time and registry queries by reading the integrated server's
 * level in place; the game's client level keeps its own copies filled from packets.
 */
public class ClientLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(-3.0E7, -2048, -3.0E7, 3.0E7, 2048, 3.0E7);
    private static final int KEPT_PARTICLES = 256;

    private final ServerLevel serverLevel;
    private final List<Particle> particles = new ArrayList<>();
    private long particleCount;

    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.dimension(), true);
        this.serverLevel = serverLevel;
    }

    /** Every entity of the world, for the renderers. */
    public Iterable<Entity> entitiesForRendering() {
        return this.serverLevel.getEntities(null, EVERYWHERE);
    }

    @Override
    protected List<Entity> trackedEntities() {
        return this.serverLevel.getEntities(null, EVERYWHERE);
    }

    @Override
    @Nullable
    public Entity getEntity(int id) {
        return this.serverLevel.getEntity(id);
    }

    /** The players, the local one being the client's own player, as in the game's client level. */
    @Override
    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Player player : this.serverLevel.players()) {
            players.add(this.asLocal(player));
        }
        return players;
    }

    @Override
    @Nullable
    public Player getPlayerByUUID(UUID id) {
        Player player = this.serverLevel.getPlayerByUUID(id);
        return player == null ? null : this.asLocal(player);
    }

    private Player asLocal(Player player) {
        LocalPlayer local = Minecraft.getInstance().player;
        return local != null && local.getUUID().equals(player.getUUID()) ? local : player;
    }

    @Override
    public long getGameTime() {
        return this.serverLevel.getGameTime();
    }

    @Override
    public long getDayTime() {
        return this.serverLevel.getDayTime();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return this.serverLevel.getBlockState(pos);
    }

    @Override
    public RegistryAccess registryAccess() {
        return this.serverLevel.registryAccess();
    }

    /** Recorded: the particle and where, the last 256 kept. */
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Unlike the game's client level, nothing is spawned or drawn; particleCount keeps
        // counting after the oldest entries drop out.
        this.particleCount++;
        this.particles.add(new Particle(particle, new Vec3(x, y, z)));
        if (this.particles.size() > KEPT_PARTICLES) {
            this.particles.remove(0);
        }
    }

    public List<Particle> recentParticles() {
        return this.particles;
    }

    public long particleCount() {
        return this.particleCount;
    }

    public record Particle(ParticleOptions options, Vec3 position) {
    }
}
