// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level), not served by any registry: the server's world: entities ticked in order, saved data in <world>/data.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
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

    /** Particles go to no one in this host; the count is what the game would report. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance,
                                                             double x, double y, double z, int count,
                                                             double dx, double dy, double dz, double speed) {
        return player.level() == this;
    }
}
