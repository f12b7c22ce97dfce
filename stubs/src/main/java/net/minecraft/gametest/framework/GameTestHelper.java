// Stand-in for Minecraft 1.21.1 (net.minecraft.gametest.framework), not served by any registry: what a game test uses to act and to pass.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Positions are relative to the test's origin (the corner of its platform). The test runner
 * calls tick() once per server tick until isDone(): the per-tick tasks run first (a throw fails
 * the test), then every sequence (succeedWhen is a sequence that waits, then succeeds).
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private boolean succeeded;
    @Nullable
    private Throwable failure;
    @Nullable
    private GameTestAssertException lastNotYet;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 absoluteVec(Vec3 relative) {
        return relative.add(origin.getX(), origin.getY(), origin.getZ());
    }

    /** Spawns at the bottom centre of the block. */
    public <E extends Entity> E spawn(EntityType<E> type, BlockPos pos) {
        return spawn(type, new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5));
    }

    public <E extends Entity> E spawn(EntityType<E> type, Vec3 pos) {
        Vec3 at = absoluteVec(pos);
        E entity = type.create(level);
        if (entity == null) throw new GameTestAssertException("Failed to create an entity of type " + type);
        entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        level.addFreshEntity(entity);
        return entity;
    }

    /** A mob that does nothing of its own accord. */
    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, Vec3 pos) {
        E mob = spawn(type, pos);
        mob.setNoAi(true);
        return mob;
    }

    /** Runs every tick until the test ends; a throw fails the test. */
    public void onEachTick(Runnable task) {
        eachTick.add(task);
    }

    /** Passes as soon as the condition does not throw GameTestAssertException. */
    public void succeedWhen(Runnable condition) {
        startSequence().thenWaitUntil(condition).thenSucceed();
    }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    public void succeed() {
        if (failure == null) succeeded = true;
    }

    /** One tick of the test; a throw from any of its parts fails it. */
    public void tick() {
        if (isDone()) return;
        try {
            for (Runnable task : List.copyOf(eachTick)) {
                task.run();
                if (isDone()) return;
            }
            for (GameTestSequence sequence : List.copyOf(sequences)) {
                sequence.tick();
                if (isDone()) return;
            }
        } catch (RuntimeException | AssertionError e) {
            fail(e);
        }
    }

    /** Ends the test as failed (the runner also calls it for a throw from the test method or a timeout). */
    public void fail(Throwable cause) {
        if (!isDone()) failure = cause;
    }

    public boolean isDone() {
        return succeeded || failure != null;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }

    /** Why the test failed, or null. */
    @Nullable
    public Throwable getFailure() {
        return failure;
    }

    /** The last "not yet" of a waiting step: the reason to give when the test times out. */
    @Nullable
    public GameTestAssertException getLastNotYet() {
        return lastNotYet;
    }

    void notYet(GameTestAssertException e) {
        lastNotYet = e;
    }
}
