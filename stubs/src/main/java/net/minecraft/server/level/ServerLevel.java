// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level), not served by any registry: the server's world: entities ticked in order, saved data in <world>/data.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import javax.annotation.Nullable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    /** Stand-in constructor: the level's saved data lives in worldDir/data, as the overworld's does. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path worldDir) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(worldDir.resolve("data"), registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Writes the saved data that changed. */
    public void save() {
        dataStorage.save();
    }

    /** One game tick: time moves on, then every entity that is not removed ticks once. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        dayTime++;
        for (Entity e : trackedEntities()) {
            if (!e.isRemoved()) e.tick();
        }
        forgetRemoved();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : trackedEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    @Nullable
    public Entity getEntity(UUID id) {
        for (Entity e : trackedEntities()) if (e.getUUID().equals(id)) return e;
        return null;
    }

    /** Posts EntityJoinLevelEvent; a cancelled event keeps the entity out. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || getEntity(entity.getUUID()) != null) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        trackEntity(entity);
        return true;
    }

    public void addFreshEntityWithPassengers(Entity entity) {
        addFreshEntity(entity);
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    /** The player leaves the level at once (logout, respawn). */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        forgetRemoved();
    }

    public BlockPos getSharedSpawnPos() {
        return getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.ZERO);
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(Difficulty.NORMAL, getDayTime(), 0L, 0.0F);
    }

    /** Sent to each player of the level in hearing range (16 blocks, more when louder) but the one given. */
    @Override
    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        double range = 16.0 * Math.max(1.0F, volume);
        for (ServerPlayer p : players()) {
            if (p != player && p.connection != null && p.distanceToSqr(x, y, z) < range * range) {
                p.connection.send(new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch, random.nextLong()));
            }
        }
    }

    @Override
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, x, y, z, Holder.direct(sound), source, volume, pitch);
    }

    /** Sent to each player of the level within 32 blocks; returns how many got them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : players()) {
            if (sendParticles(p, particle, false, x, y, z, count, dx, dy, dz, speed)) sent++;
        }
        return sent;
    }

    /** Sent to that player when in this level and within 32 blocks (512 when longDistance). */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance,
                                                             double x, double y, double z, int count,
                                                             double dx, double dy, double dz, double speed) {
        double range = longDistance ? 512.0 : 32.0;
        if (player.level() != this || player.connection == null || player.distanceToSqr(x, y, z) >= range * range) return false;
        player.connection.send(new ClientboundLevelParticlesPacket(particle, longDistance, x, y, z,
                (float) dx, (float) dy, (float) dz, (float) speed, count));
        return true;
    }
}
