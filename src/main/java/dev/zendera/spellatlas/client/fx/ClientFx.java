package dev.zendera.spellatlas.client.fx;

import com.mojang.logging.LogUtils;

import io.redspace.ironsspellbooks.particle.BlastwaveParticleOptions;
import io.redspace.ironsspellbooks.particle.SparkParticleOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.neoforged.fml.ModList;

import org.joml.Vector3f;

/**
 * The single switchboard for spell particles. Every spawn routes through here so a
 * missing Lodestone (or a changed Lodestone API: NoSuchMethod/ClassChange are
 * LinkageErrors, not Exceptions) degrades to vanilla particles instead of throwing
 * mid-cast. The failure is logged once.
 */
public final class ClientFx {
    /**
     * This is evaluated once, when the class loads. If ModList is null at that moment, Lodestone
     * counts as absent for the whole session.
     */
    private static final boolean LODESTONE = ModList.get() != null
            && ModList.get().isLoaded("lodestone");

    /**
     * Set by the first LinkageError and never cleared. After that, every call goes straight to
     * vanilla particles.
     */
    private static boolean broken;

    private ClientFx() {}

    public static boolean lodestone() {
        return LODESTONE && !broken;
    }

    /**
     * Only the first failure is logged. Later LinkageErrors are dropped silently.
     */
    private static void failed(LinkageError e) {
        if (!broken) {
            broken = true;
            LogUtils.getLogger()
                    .warn("Spell Atlas: this Lodestone version has another API; using vanilla particles", e);
        }
    }

    private static ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    private static DustParticleOptions dust(int rgb, float size) {
        return new DustParticleOptions(new Vector3f(
                ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f), size);
    }

    public static int rgb(Vector3f c) {
        // Components are expected in 0..1 and are not clamped. For example, (1, 0.5, 0) gives
        // 0xFF7F00.
        return ((int) (c.x() * 255) << 16) | ((int) (c.y() * 255) << 8) | (int) (c.z() * 255);
    }

    /** Graded orb. Vanilla fallback is coloured motes. */
    public static void glow(double x, double y, double z, int rgb, float scale, int life,
                            double mx, double my, double mz) {
        var level = level();
        // With no world loaded, every spawn here is a no-op.
        if (level == null) return;
        if (lodestone()) {
            try {
                // The return is reached only on success. A LinkageError falls through to the
                // vanilla particle, so this same call still draws something.
                LodestoneFx.glow(level, x, y, z, rgb, scale, life, mx, my, mz);
                return;
            } catch (LinkageError e) { failed(e); }
        }
        // Dust size has a floor of 0.3. Scale 0.05 gives 0.3, and scale 0.25 gives 0.75.
        level.addParticle(dust(rgb, Math.max(0.3f, scale * 3f)), x, y, z, mx, my, mz);
    }

    /** Spark trail. */
    public static void spark(double x, double y, double z, int rgb, float scale, int life,
                             double mx, double my, double mz) {
        var level = level();
        if (level == null) return;
        if (lodestone()) {
            try {
                LodestoneFx.spark(level, x, y, z, rgb, scale, life, mx, my, mz);
                return;
            } catch (LinkageError e) { failed(e); }
        }
        level.addParticle(new SparkParticleOptions(
                ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f), x, y, z, mx, my, mz);
    }

    /** Star: the bright centre of a flash. */
    public static void star(double x, double y, double z, int rgb, float scale, int life) {
        var level = level();
        if (level == null) return;
        if (lodestone()) {
            try {
                LodestoneFx.star(level, x, y, z, rgb, scale, life);
                return;
            } catch (LinkageError e) { failed(e); }
        }
        level.addParticle(ParticleTypes.END_ROD, x, y, z, 0, 0.01, 0);
    }

    /** Twinkle: a tiny star, for sparkle fields. */
    public static void twinkle(double x, double y, double z, int rgb, float scale, int life) {
        var level = level();
        if (level == null) return;
        if (lodestone()) {
            try {
                LodestoneFx.twinkle(level, x, y, z, rgb, scale, life);
                return;
            } catch (LinkageError e) { failed(e); }
        }
        // Fixed size 0.5; scale and life are ignored.
        level.addParticle(dust(rgb, 0.5f), x, y, z, 0, 0, 0);
    }

    /**
     * Iron's own rendered blastwave: a ground disc expanding to `radius` and fading.
     * Always uses Iron's particle, with or without Lodestone.
     */
    public static void blastwave(double x, double y, double z, int rgb, float radius) {
        var level = level();
        if (level == null) return;
        level.addParticle(new BlastwaveParticleOptions(
                ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, radius), x, y, z, 0, 0, 0);
    }

    /** One-shot screenshake. No-op without Lodestone. */
    public static void shake(float strength, int duration) {
        // Vanilla has no screenshake, so without Lodestone nothing happens.
        if (!lodestone()) return;
        try {
            LodestoneFx.shake(strength, duration);
        } catch (LinkageError e) { failed(e); }
    }
}
