package dev.zendera.spellatlas;

import dev.zendera.spellatlas.client.fx.ClientFx;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.registries.ParticleRegistry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A school familiar: a small cosmetic entity that hovers near its owner as
 * motes of its school's colour and fires bolts at whatever the owner last
 * fought with.
 *
 * <p>Server and client each run the same follow, so it tracks the owner
 * without fighting the server's movement packets; the server picks targets
 * and spawns the bolts.
 *
 * <p>Higher tiers bring more motes, orbiting tighter and faster, harder hits
 * and a shorter cooldown.
 */
public class SchoolFamiliar extends Entity {
    private static final EntityDataAccessor<String> SCHOOL =
            SynchedEntityData.defineId(SchoolFamiliar.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> TIER =
            SynchedEntityData.defineId(SchoolFamiliar.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> OWNER =
            SynchedEntityData.defineId(SchoolFamiliar.class, EntityDataSerializers.STRING);
    /** 0 = hovering by you, 1 = striking, 2 = casting (an idle gesture). */
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(SchoolFamiliar.class, EntityDataSerializers.INT);
    /** Tick count of the last flash; ~12-tick fade. */
    private static final EntityDataAccessor<Integer> FLASH =
            SynchedEntityData.defineId(SchoolFamiliar.class, EntityDataSerializers.INT);

    /**
     * Matches FLASH's default, so the first client tick spawns no burst.
     */
    private int lastFlash = -100;

    /** Client tick count at which the last flash was seen; drives the client's fade. */
    private int flashTick = -100;

    private int cooldown = 40;

    /** Recent positions, newest first — the client's mote trail. */
    private final Vec3[] trail = new Vec3[TRAIL];
    public static final int TRAIL = 10;

    public static final double MIN_DISTANCE = 1.5, MAX_DISTANCE = 5.0, MAX_TELEPORT = 16;

    public SchoolFamiliar(EntityType<? extends SchoolFamiliar> type, Level level) {
        super(type, level);
        // Passes through blocks, which is why goal() checks for air and line of sight itself.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static SchoolFamiliar create(ServerPlayer owner, String school, int tier) {
        SchoolFamiliar f = new SchoolFamiliar(SpellAtlas.FAMILIAR.get(), owner.level());
        f.entityData.set(OWNER, owner.getUUID().toString());
        f.setSchool(school, tier);
        f.moveTo(owner.getX(), owner.getEyeY(), owner.getZ());
        return f;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(SCHOOL, "").define(TIER, 1).define(OWNER, "").define(MODE, 0)
                .define(FLASH, -100);
    }

    public void setSchool(String school, int tier) {
        entityData.set(SCHOOL, school);
        entityData.set(TIER, tier);
    }

    /** Marks a flash; the client answers with a burst of glowing motes. */
    public void flash() {
        entityData.set(FLASH, tickCount);
    }

    /** 1.0 the instant of a flash, fading over ~12 ticks. */
    public float flashAmount(float partialTick) {
        // Six ticks after a flash this gives 0.5; with the default FLASH of -100 it stays 0.
        return Math.max(0f, 1f -
                (tickCount + partialTick - (level().isClientSide() ? flashTick : entityData.get(FLASH))) / 12f);
    }

    /** 0 = hovering by you, 1 = striking, 2 = casting. */
    public int mode() { return entityData.get(MODE); }

    public String school() { return entityData.get(SCHOOL); }
    public int tier() { return entityData.get(TIER); }

    /**
     * Null when the synced string isn't a UUID, as before an owner has been set.
     */
    public UUID ownerId() {
        try {
            return UUID.fromString(entityData.get(OWNER));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Vector3f colour() {
        ResourceLocation rl = ResourceLocation.tryParse(school());
        SchoolType t = rl == null ? null : SchoolRegistry.getSchool(rl);
        // Unknown schools render white.
        return t == null ? new Vector3f(1f, 1f, 1f) : SchoolColours.of(t);
    }

    @Override
    public void tick() {
        super.tick();
        // Looks the owner up on each side's own level, by UUID.
        Player owner = ownerId() == null ? null : level().getPlayerByUUID(ownerId());
        if (owner == null) {
            // Client waits for its own copy of the owner;
            // the server discards a familiar whose owner is gone.
            if (!level().isClientSide()) discard();
            return;
        }

        // Both sides simulate the follow. Smooth chase — quick
        // catch-up, gliding settle near the spot.
        Vec3 goal = goal(owner);
        Vec3 to = goal.subtract(position());
        double dist = to.length();
        // Hard leash: too far from the owner or its spot, snap straight there.
        Vec3 step;
        // Moving the whole gap in one step teleports, since noPhysics lets it pass through blocks.
        if (position().distanceTo(owner.position()) > MAX_TELEPORT || dist > MAX_TELEPORT) {
            step = to;
        } else {
            // Ease towards the spot, faster when far from the owner's eyes.
            double speed = Math.min(dist * 0.12,
                    position().distanceTo(owner.getEyePosition()) > MAX_DISTANCE ? 0.9 : 0.45);
            // Guards the divide by dist when already on the spot.
            step = dist < 1e-4 ? Vec3.ZERO : to.scale(speed / dist);
        }
        setDeltaMovement(step);
        setPos(position().add(step));
        // Match the owner's facing.
        yRotO = getYRot();
        setYRot(owner.getYRot());

        // The client only renders.
        if (level().isClientSide()) { clientEffects(); return; }
        // Mode: fighting if the owner has a foe;
        // otherwise casting now and then as an idle gesture.
        boolean fighting = foe(owner) != null;
        // Idle cycle is 45 seconds of 20 ticks; seconds 37 to 44 of each cycle (8 seconds) are
        // spent casting, the rest hovering.
        entityData.set(MODE, fighting ? 1
                : (tickCount / 20) % 45 >= 37 ? 2 : 0);
        // Only the server counts down, so the first strike comes 40 ticks after spawn at the
        // earliest.
        if (--cooldown > 0) return;
        // Shorter interval per tier, never under 20 ticks.
        cooldown = Math.max(20, Balance.i("familiar.intervalTicks")
                - (tier() - 1) * Balance.i("familiar.intervalPerTier"));
        LivingEntity target = foe(owner);
        // On the server the owner found by UUID is a ServerPlayer.
        if (target != null) strike((ServerPlayer) owner, target);
    }

    /** Where the familiar hovers: drifting around you, or held off your
     *  right side while striking or casting. */
    private Vec3 goal(Player owner) {
        double yaw = Math.toRadians(owner.getYRot());
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 side = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw)); // your right
        // Angle from straight behind you (towards your right), reach from
        // you, and height rel. feet — per mode: hovering, striking, casting.
        double a0, dist, h;
        switch (mode()) { // 1 = striking: off your right side, close
            case 1 -> { a0 = 1.1; dist = 1.8; h = owner.getEyeHeight() + 0.35
                    + Math.sin(tickCount * 0.12) * 0.08; }
            // 2 = casting: low and steady, quiet
            case 2 -> { a0 = 0.9; dist = 1.6; h = owner.getEyeHeight() - 0.35
                    + Math.sin(tickCount * 0.05) * 0.04; }
            // 0 = hovering, slowly drifting around you
            default -> { a0 = Math.sin(tickCount * 0.018) * 1.55;
                         // Hover reach drifts between 1.7 and 2.9 blocks.
                         dist = 2.3 + Math.sin(tickCount * 0.027) * 0.6;
                         h = owner.getEyeHeight() + 0.55 + Math.sin(tickCount * 0.07) * 0.18; }
        }
        Vec3 eye = owner.getEyePosition();
        // Check from your eye so the wisp never settles on the far side of a
        // wall, trying angles further out on alternate sides. If nothing is
        // clear, fall back to the intended spot.
        Vec3 spot = null;
        for (int k = 0; k < 9 && spot == null; k++) {
            // Fallback angles alternate sides and widen: k = 1..8 gives a0 −0.45, +0.45, −0.9,
            // +0.9 and so on, out to ±1.8 radians, so the first clear spot closest to the intended
            // one wins.
            double a = a0 + (k == 0 ? 0 : 0.45 * (((k + 1) / 2) * (k % 2 == 0 ? 1 : -1)));
            // Each angle is tried at full reach, then 0.7 closer but never under 1.5; for
            // striking, 1.8 becomes 1.5.
            for (double d : new double[]{dist, Math.max(1.5, dist - 0.7)}) {
                Vec3 c = owner.position().add(fwd.scale(-Math.cos(a) * d))
                        .add(side.scale(Math.sin(a) * d)).add(0, h, 0);
                // A spot inside a block is rejected before any ray is cast.
                if (!free(c)) continue;
                if (level().clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, owner)).getType() == HitResult.Type.MISS) {
                    spot = c; break;
                }
            }
        }
        // The fallback spot may sit inside a block or behind a wall.
        return spot != null ? spot
                : owner.position().add(fwd.scale(-Math.cos(a0) * dist)).add(side.scale(Math.sin(a0) * dist)).add(0, h, 0);
    }

    /** Air here, not inside a block. */
    private boolean free(Vec3 p) {
        BlockPos bp = BlockPos.containing(p);
        return level().getBlockState(bp).getCollisionShape(level(), bp).isEmpty();
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Ignore server movement packets while following — they fight the
        // local sim — except for long jumps.
        Player owner = ownerId() == null ? null : level().getPlayerByUUID(ownerId());
        // Server positions are taken only when the owner isn't known here or the jump exceeds
        // MAX_TELEPORT; otherwise the local follow stands.
        if (owner == null || position().distanceTo(new Vec3(x, y, z)) > MAX_TELEPORT) {
            super.lerpTo(x, y, z, yRot, xRot, steps);
        }
    }

    /** The last 10 positions (index order: newest first), null where not yet filled. */
    public Vec3 trail(int i) { return trail[i]; }

    // --- client: the wake and the aura that make it read as a being ---

    private void clientEffects() {
        // A new flash: a burst of glowing motes
        if (entityData.get(FLASH) != lastFlash) {
            lastFlash = entityData.get(FLASH);
            flashTick = tickCount;
            int fc = ClientFx.rgb(colour());
            for (int k = 0; k < 10; k++) {
                ClientFx.glow(getX(), getY() + 0.2, getZ(), fc, 0.12f, 14,
                        (random.nextDouble() - 0.5) * 0.15, (random.nextDouble() - 0.3) * 0.15,
                        (random.nextDouble() - 0.5) * 0.15);
            }
        }
        // Shift the trail, newest first
        Vec3 from = trail[0];
        // Drops the oldest entry; TRAIL must match the array length.
        System.arraycopy(trail, 0, trail, 1, TRAIL - 1);
        trail[0] = position();

        // The wake: glowing motes spawned along the segment since the last
        // tick so a fast move reads as a stream
        if (from != null && from.distanceToSqr(position()) > 0.002) {
            Vector3f c = colour();
            for (int k = 0; k < 2; k++) {
                Vec3 at = from.lerp(position(), random.nextDouble());
                ClientFx.glow(
                        at.x + (random.nextDouble() - 0.5) * 0.1, at.y + 0.2 + (random.nextDouble() - 0.5) * 0.1,
                        at.z + (random.nextDouble() - 0.5) * 0.1,
                        ClientFx.rgb(c), 0.08f + random.nextFloat() * 0.04f, 12, 0, 0, 0);
            }
        }

        // Orbiting motes of the school's particle: more of them, orbiting
        // tighter and faster, with each tier.
        if ((tickCount & 1) == 0) {
            Vector3f c = colour();
            int t = tier();
            int motes = 1 + t;
            // Tier 1 gives radius 0.36 at 0.28 rad per tick; from tier 5 the radius stays at its
            // 0.16 floor.
            double radius = Math.max(0.16, 0.42 - 0.06 * t);
            double swing = tickCount * (0.22 + 0.06 * t);
            for (int j = 0; j < motes; j++) {
                // Spreads the motes evenly round the circle.
                double a = swing + 2 * Math.PI * j / motes;
                level().addParticle(schoolParticle(c), getX() + Math.cos(a) * radius,
                        getY() + 0.2 + Math.sin(tickCount * 0.15 + j) * 0.12,
                        getZ() + Math.sin(a) * radius,
                        0, 0.005, 0);
            }
        }
        if (random.nextInt(8) == 0) {
            ClientFx.twinkle(getX() + (random.nextDouble() - 0.5) * 0.5,
                    getY() + 0.2 + (random.nextDouble() - 0.5) * 0.5,
                    getZ() + (random.nextDouble() - 0.5) * 0.5,
                    ClientFx.rgb(colour()), 0.1f, 10);
        }
    }

    /** The school's own particle for the orbiting motes; tinted dust otherwise. */
    private ParticleOptions schoolParticle(Vector3f c) {
        ResourceLocation rl = ResourceLocation.tryParse(school());
        // Switches on the path alone; unknown or unparsable schools get tinted dust.
        return switch (rl == null ? "" : rl.getPath()) {
            case "fire" -> ParticleRegistry.EMBER_PARTICLE.get();
            case "ice" -> ParticleRegistry.SNOWFLAKE_PARTICLE.get();
            case "lightning" -> ParticleRegistry.ELECTRICITY_PARTICLE.get();
            case "holy" -> ParticleRegistry.WISP_PARTICLE.get();
            case "ender" -> ParticleRegistry.UNSTABLE_ENDER_PARTICLE.get();
            case "evocation" -> ParticleTypes.ENCHANT;
            case "eldritch" -> ParticleRegistry.SOUL_FIRE_PARTICLE.get();
            case "nature" -> ParticleRegistry.FIREFLY_PARTICLE.get();
            case "blood" -> ParticleRegistry.BLOOD_PARTICLE.get();
            default -> new DustParticleOptions(c, 0.7f);
        };
    }

    private LivingEntity foe(Player owner) {
        for (LivingEntity t : new LivingEntity[]{ owner.getLastHurtMob(), owner.getLastHurtByMob() }) {
            // Never targets players, the owner's allies or the owner's own pets.
            if (t == null || !t.isAlive() || t instanceof Player || t.isAlliedTo(owner)) continue;
            if (t instanceof OwnableEntity pet && owner.getUUID().equals(pet.getOwnerUUID())) continue;
            // Too far from the owner.
            if (t.distanceToSqr(owner) > Math.pow(Balance.d("familiar.range"), 2)) continue;
            // When one mob is both, the last-hurt-mob timestamp is used.
            int since = owner.tickCount - (t == owner.getLastHurtMob()
                    ? owner.getLastHurtMobTimestamp() : owner.getLastHurtByMobTimestamp());
            if (since <= 200) return t; // within ten seconds
        }
        return null;
    }

    /** Fires a bolt; {@link #land} resolves the school's harm/effect on
     *  impact. Holy bolts fly to the owner instead, to heal on landing. */
    private void strike(ServerPlayer owner, LivingEntity target) {
        ResourceLocation rl = ResourceLocation.tryParse(school());
        SchoolType t = rl == null ? null : SchoolRegistry.getSchool(rl);
        // Only the path is compared, so any namespace with a "holy" path binds to the owner.
        boolean bind = rl != null && rl.getPath().equals("holy");
        level().addFreshEntity(FamiliarBolt.create(this, owner, bind ? owner : target));
        if (t != null) {
            level().playSound(null, getX(), getY(), getZ(), t.getCastSound(),
                    SoundSource.PLAYERS, 0.35f, 1.6f);
        }
    }

    /** School harm on impact: damage scaled by tier, flavour effect on hit. */
    static void land(ServerLevel level, Entity bolt, ServerPlayer owner, LivingEntity target,
                     String school, int tier, Vector3f c) {
        ResourceLocation rl = ResourceLocation.tryParse(school);
        SchoolType t = rl == null ? null : SchoolRegistry.getSchool(rl);
        // Damage grows linearly with tier: a base of 4 and per-tier 0.25 at tier 3 gives 4 × 1.5 =
        // 6.
        float dmg = (float) (Balance.d("familiar.damage")
                * (1 + Balance.d("familiar.damagePerTier") * (tier - 1)));
        String path = rl == null ? "" : rl.getPath();
        Fx.send(level, "burst", bolt.position(), Fx.rgb(c), 0.8f, 0.2f);
        if (path.equals("holy")) {
            // Holy bolts heal half the damage value and hurt nothing.
            owner.heal(dmg * 0.5f);
            return;
        }
        // The school's damage type when known, plain indirect magic otherwise.
        DamageSource ds = t == null
                ? level.damageSources().indirectMagic(bolt, owner)
                : new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(t.getDamageType()), bolt, owner);
        // No flavour effect when the hit is refused.
        if (!target.hurt(ds, dmg)) return;
        // Effects last 20 ticks per tier plus one: tier 1 gives 40 ticks, tier 3 gives 80.
        int dur = 20 * (1 + tier);
        switch (path) {
            case "fire" -> target.igniteForSeconds(2 + tier);
            case "ice" -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, dur, 1), owner);
            case "lightning" -> target.addEffect(new MobEffectInstance(MobEffects.GLOWING, dur, 0), owner);
            // Blood heals the owner a quarter of the damage, only when the hit lands.
            case "blood" -> owner.heal(dmg * 0.25f);
            case "nature" -> target.addEffect(new MobEffectInstance(MobEffects.POISON, dur, 0), owner);
            // The direction runs from target to bolt, which knockback treats as the source side,
            // pushing the target away from the bolt.
            case "ender" -> target.knockback(0.6, bolt.getX() - target.getX(), bolt.getZ() - target.getZ());
            case "evocation" -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, dur, 0), owner);
            case "eldritch" -> target.addEffect(new MobEffectInstance(MobEffects.WITHER, dur, 0), owner);
            default -> { }
        }
    }

    /**
     * Nothing is stored; with shouldBeSaved false, a familiar exists only until unloaded and must
     * be made again through create().
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isAttackable() { return false; }

    /** Never saved with the level. */
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public boolean isNoGravity() { return true; }
}
