// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level), not served by any registry: a world held in memory: a flat ground, block changes, entities, time.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The ground is a superflat one: bedrock at y -64, dirt at -63 and -62, grass at -61, air above,
 * so the surface is y -60. Changed blocks sit in a map over it; every position is loaded.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    private static final int GROUND_TOP = -61;
    /** The host loads no recipes from data packs, so every level shares one empty manager. */
    private static final RecipeManager RECIPES = new RecipeManager();

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected long gameTime;
    protected long dayTime;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private int highestChanged = GROUND_TOP;
    /** Entities by network id, in the order they joined. */
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    @Nullable
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The nether has a ceiling; the other dimensions have none. */
    public DimensionType dimensionType() {
        return new DimensionType(dimension == NETHER);
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.HOST;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public RecipeManager getRecipeManager() {
        return RECIPES;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    // ------------------------------------------------------------------ blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState changed = blocks.get(pos.asLong());
        if (changed != null) return changed;
        int y = pos.getY();
        if (y == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (y > MIN_Y && y < GROUND_TOP) return Blocks.DIRT.defaultBlockState();
        if (y == GROUND_TOP) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isLoaded(pos)) return false;
        blocks.put(pos.asLong(), state);
        // The flags are ignored, so no neighbour updates, block-changed notices or client syncs
        // happen, which the game drives from these bits.
        if (!state.isAir()) highestChanged = Math.max(highestChanged, pos.getY());
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        // Stored with no check that the block at that position has a block entity or that the
        // position lies inside the build height, both of which the game checks.
        blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
    }

    public FluidState getFluidState(BlockPos pos) {
        // Always empty here, where the game reads the fluid at the position, such as water in a
        // water block.
        return FluidState.EMPTY;
    }

    public int getMinBuildHeight() {
        return MIN_Y;
    }

    public int getMaxBuildHeight() {
        return MAX_Y;
    }

    /** Everything inside the build height is loaded. */
    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < MAX_Y;
    }

    /** One above the top non-air block of the column, for every heightmap kind. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = highestChanged; y >= MIN_Y; y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        }
        return MIN_Y;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** Walks the ray in small steps and stops in the first non-air block. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        double length = from.distanceTo(to);
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.lerp(to, i / (double) steps);
            BlockPos pos = BlockPos.containing(at);
            if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) {
                // The face is always UP and the location is the first sample point, up to 0.05
                // past the surface, where the game gives the exact point and the face that the ray
                // crossed.
                return new BlockHitResult(at, Direction.UP, pos, i == 0);
            }
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    // ------------------------------------------------------------------ sound and particles: nothing is kept (a server level sends its sounds)

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    /** At the block's centre, as the game does. */
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    // ------------------------------------------------------------------ entities

    /** Only a server level takes new entities. */
    public boolean addFreshEntity(Entity entity) {
        return false;
    }

    /** Stand-in: puts the entity in this level's list (no event). */
    protected void trackEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    /** Stand-in: drops removed entities from the list. */
    protected void forgetRemoved() {
        entities.values().removeIf(Entity::isRemoved);
    }

    /** Stand-in: the entities in this level, in the order they joined, the removed ones left out. */
    protected List<Entity> trackedEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : trackedEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Nullable
    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : trackedEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : trackedEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }
}
