/*
 * A short-lived entity that carries a school id, an owner UUID, a target entity id and a tier from
 * a SchoolFamiliar to its target. Only the school is synced to clients, where each tick records a
 * trail and spawns coloured dust. On the server, each tick steers the bolt at a fixed speed toward
 * the target's upper body and calls SchoolFamiliar.land when it arrives. The owner, target and
 * tier exist only on the server instance and are never written to saves.
 */
package dev.zendera.spellatlas;

import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The visible mote a familiar throws at its target. Homes in on the target
 * every tick and lands on reaching it; gone once the target dies, the owner
 * leaves, or after 60 ticks. Never saved.
 */
public class FamiliarBolt extends Entity {

	/**
	 * This is the one value clients receive, and the colour is derived from it. It defaults to
	 * blank until create sets it.
	 */
	private static final EntityDataAccessor<String> SCHOOL =
		SynchedEntityData.defineId(FamiliarBolt.class, EntityDataSerializers.STRING);

	/** Number of past positions kept for the trail. */
	public static final int TRAIL = 6;

	private static final double SPEED = 0.55;

	private UUID owner;
	/**
	 * The target stays -1 until create sets it. If getEntity finds no entity for the id, the
	 * server tick discards the bolt.
	 */
	private int target = -1;
	private int tier = 1;

	/** Newest first. Filled on the client each tick and not saved. */
	private final Vec3[] trail = new Vec3[TRAIL];

	public FamiliarBolt(EntityType<? extends FamiliarBolt> type, Level level) {
		super(type, level);
		noPhysics = true;
		setNoGravity(true);
	}

	/**
	 * The bolt spawns 0.2 above the familiar. This method does not add it to the level.
	 */
	static FamiliarBolt create(SchoolFamiliar from, ServerPlayer owner, LivingEntity target) {
		FamiliarBolt b = new FamiliarBolt(SpellAtlas.FAMILIAR_BOLT.get(), from.level());
		b.entityData.set(SCHOOL, from.school());
		b.owner = owner.getUUID();
		b.target = target.getId();
		b.tier = from.tier();
		b.moveTo(from.getX(), from.getY() + 0.2, from.getZ());
		return b;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(SCHOOL, "");
	}

	public String school() {
		return entityData.get(SCHOOL);
	}

	public Vector3f colour() {
		// An id that cannot be parsed or is not registered, including the blank default, falls
		// back to white.
		var sid = ResourceLocation.tryParse(school());
		var school = sid == null ? null : SchoolRegistry.getSchool(sid);
		return school == null ? new Vector3f(1, 1, 1) : SchoolColours.of(school);
	}

	/** Newest first; null until filled. */
	public Vec3 trail(int i) {
		return trail[i];
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide()) {
			// Elements 0 to 4 shift into 1 to 5, which drops the oldest position, before the
			// newest position is stored at index 0.
			System.arraycopy(trail, 0, trail, 1, TRAIL - 1);
			trail[0] = position();
			level().addParticle(new DustParticleOptions(colour(), 0.6f),
				getX(), getY(), getZ(), 0, 0, 0);
			return;
		}
		Entity t = level().getEntity(target);
		ServerPlayer o = owner == null ? null
			: ((ServerLevel) level()).getServer().getPlayerList().getPlayer(owner);
		// Because the check is tickCount greater than 60, the bolt can live through tick 60 before
		// it is discarded.
		if (!(t instanceof LivingEntity living) || !living.isAlive() || o == null || tickCount > 60) {
			discard();
			return;
		}
		Vec3 aim = living.position().add(0, living.getBbHeight() * 0.6, 0);
		Vec3 to = aim.subtract(position());
		// The arrival radius is 0.85, meaning SPEED plus 0.3, so a final step of 0.55 lands inside
		// it rather than stepping past the aim point.
		if (to.length() <= SPEED + 0.3) {
			setPos(aim);
			SchoolFamiliar.land((ServerLevel) level(), this, o, living,
				school(), tier, colour());
			discard();
			return;
		}
		// The step always has length 0.55 whatever the distance to the target. The delta movement
		// is set to the same vector that moves the position.
		Vec3 step = to.normalize().scale(SPEED);
		setDeltaMovement(step);
		setPos(position().add(step));
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {}
}
