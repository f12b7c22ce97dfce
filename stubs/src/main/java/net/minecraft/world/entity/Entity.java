// Stand-in for Minecraft 1.21.1 (net.minecraft), not served by any registry: a plain in-memory host for the mod.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

/**
 * Anything that lives in a level: an id and UUID, a position and facing, a motion vector, a name,
 * persistent data and attachments. Positions only change when code sets them: there is no physics.
 * The level calls tick() once per game tick.
 */
public abstract class Entity extends AttachmentHolder implements CommandSource {
    private static int entityCounter;

    private final EntityType<?> type;
    private Level level;
    private int id = ++entityCounter;
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float walkDist;
    public float walkDistO;
    private Vec3 deltaMovement = Vec3.ZERO;
    public boolean noPhysics;

    public int tickCount;
    public int invulnerableTime;
    private int remainingFireTicks;
    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private CompoundTag persistentData;
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    private boolean glowingTag;
    private boolean invulnerable;
    private boolean noGravity;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // ------------------------------------------------------------------ identity

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level.getServer();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public RandomSource getRandom() {
        return random;
    }

    /** Data that mods keep on the entity; saved with it. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ------------------------------------------------------------------ position

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** The height at this share of the entity's own height: 0.5 is its middle. */
    public double getY(double scale) {
        return y + getBbHeight() * scale;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public float getEyeHeight() {
        return type.getEyeHeight();
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0.0, getEyeHeight(), 0.0);
    }

    /** The position between the last tick's and this tick's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Places the entity at once, with no movement in between. */
    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        moveTo(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
    }

    /** A position update from the other side: applied at once. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double r = getBbWidth() / 2.0;
        return new AABB(x - r, y, z - r, x + r, y + getBbHeight(), z + r);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Always the maximum here, whereas the game keeps air supply in synched data and lowers it
     * while the entity is underwater.
     */
    public int getAirSupply() {
        return getMaxAirSupply();
    }

    public int getMaxAirSupply() {
        return 300;
    }

    /**
     * Nothing rides anything in this stub, so there is never a vehicle; the game returns the
     * entity being ridden.
     */
    @Nullable
    public Entity getVehicle() {
        return null;
    }

    // ------------------------------------------------------------------ life

    /** Advances the tick count, remembers the old position and counts timers down. */
    public void tick() {
        baseTick();
    }

    public void baseTick() {
        tickCount++;
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        walkDistO = walkDist;
        // Fire only counts down here, whereas the game's baseTick also hurts a burning entity once
        // a second and lets fire-immune ones burn out faster.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (invulnerableTime > 0) invulnerableTime--;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    /** Takes the entity out of the world; the level drops removed entities. */
    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    /** Plain entities take no damage. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /** Removed entities take no damage; invulnerable ones only the kill command's. */
    public boolean isInvulnerableTo(DamageSource source) {
        // Only the generic_kill key gets through here, whereas the game tests the
        // bypasses_invulnerability tag, lets creative players through, and also spares fire-immune
        // entities fire damage and fall-immune ones fall damage.
        return isRemoved() || invulnerable && !source.is(DamageTypes.GENERIC_KILL);
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20));
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /**
     * Always false here, whereas the game reads an invisibility flag from synched data, which the
     * effect or commands set.
     */
    public boolean isInvisible() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    /** Entities are on no team, so nobody is their ally. */
    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public void setGlowingTag(boolean glowingTag) {
        this.glowingTag = glowingTag;
    }

    // ------------------------------------------------------------------ names

    public boolean hasCustomName() {
        return customName != null;
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component customName) {
        this.customName = customName;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    // ------------------------------------------------------------------ commands

    protected int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public void sendSystemMessage(Component message) {
    }

    /**
     * Always true here, whereas the game's entities answer with the sendCommandFeedback game rule.
     */
    public boolean acceptsSuccess() {
        return true;
    }

    public boolean acceptsFailure() {
        return true;
    }

    public boolean shouldInformAdmins() {
        return true;
    }

    // ------------------------------------------------------------------ saving

    /** Writes the entity: position, facing, UUID, persistent data, attachments and its own data. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Position and facing go under X, Y, Z, YRot and XRot, whereas the game writes Pos and
        // Rotation lists, so neither can read the other's saves; motion, fire, air and flags are
        // not written at all.
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        // The name is kept as plain text, so colours and styles are lost, whereas the game stores
        // the component serialised as JSON.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag attachments = serializeAttachments();
        if (attachments != null) tag.put(ATTACHMENTS_NBT_KEY, attachments);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("YRot"), tag.getFloat("XRot"));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
        if (tag.contains(ATTACHMENTS_NBT_KEY)) deserializeAttachments(tag.getCompound(ATTACHMENTS_NBT_KEY));
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    /** Why an entity left the world, and whether it is still saved. */
    public enum RemovalReason {
        KILLED(false),
        DISCARDED(false),
        UNLOADED_TO_CHUNK(true),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean save;

        RemovalReason(boolean save) {
            this.save = save;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
