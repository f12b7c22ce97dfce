package dev.zendera.spellatlas.client.fx;

import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientLevel;

import team.lodestar.lodestone.handlers.ScreenshakeHandler;
import team.lodestar.lodestone.registry.common.particle.LodestoneParticleTypes;
import team.lodestar.lodestone.systems.easing.Easing;
import team.lodestar.lodestone.systems.particle.builder.WorldParticleBuilder;
import team.lodestar.lodestone.systems.particle.data.GenericParticleData;
import team.lodestar.lodestone.systems.particle.data.color.ColorParticleData;
import team.lodestar.lodestone.systems.particle.data.spin.SpinParticleData;
import team.lodestar.lodestone.systems.particle.world.type.LodestoneWorldParticleType;

/**
 * Lodestone-backed particles and screenshake. Only reached through ClientFx,
 * whose LinkageError catch covers API mismatches here.
 */
final class LodestoneFx {
    private LodestoneFx() {}

    /**
     * Shared builder: scale shrinks to zero over the lifetime, alpha fades in then out,
     * colour eases toward a lighter tint, and the particle ignores collisions.
     */
    private static WorldParticleBuilder base(Supplier<? extends LodestoneWorldParticleType> type,
                                             int rgb, float scale, float alpha, int life) {
        // Channels are converted to 0..1 for Lodestone colour data.
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // Fade toward a lighter tint of the same colour.
        float r2 = Math.min(1f, r * 0.6f + 0.4f), g2 = Math.min(1f, g * 0.6f + 0.4f), b2 = Math.min(1f, b * 0.6f + 0.4f);
        // Scale goes from scale to 0.6 × scale to 0. Alpha goes from 0 up to alpha and back to 0.
        // The end colour is 0.6c + 0.4 per channel, so red (1, 0, 0) ends at (1, 0.4, 0.4).
        return WorldParticleBuilder.create(type)
                .setScaleData(GenericParticleData.create(scale, scale * 0.6f, 0).setEasing(Easing.SINE_OUT, Easing.QUARTIC_IN))
                .setTransparencyData(GenericParticleData.create(0, alpha, 0).setEasing(Easing.QUAD_OUT, Easing.SINE_IN))
                .setColorData(ColorParticleData.create(r, g, b, r2, g2, b2).setCoefficient(1.2f).setEasing(Easing.SINE_IN_OUT))
                .setLifetime(life)
                .enableNoClip();
    }

    /** Soft wisp orb with a slow spin plus the motion the caller passes. */
    static void glow(ClientLevel level,
                     double x, double y, double z, int rgb, float scale, int life,
                     double vx, double vy, double vz) {
        // Wisps use a lower peak alpha (0.55) than sparks and twinkles (0.8) or stars (0.7), so
        // overlapping orbs stay soft.
        base(LodestoneParticleTypes.WISP_PARTICLE, rgb, scale, 0.55f, life)
                .setSpinData(SpinParticleData.create(0.05f, 0.0f).setEasing(Easing.SINE_OUT))
                .setMotion(vx, vy, vz)
                .spawn(level, x, y, z);
    }

    /** Spark whose length shrinks over its life. */
    static void spark(ClientLevel level,
                      double x, double y, double z, int rgb, float scale, int life,
                      double vx, double vy, double vz) {
        // Spark length starts at 2.5 × scale and eases to zero.
        base(LodestoneParticleTypes.SPARK_PARTICLE, rgb, scale, 0.8f, life)
                .setLengthData(GenericParticleData.create(scale * 2.5f, 0).setEasing(Easing.QUARTIC_IN))
                .setMotion(vx, vy, vz)
                .spawn(level, x, y, z);
    }

    /** A star with faster spin, for impact centres. */
    static void star(ClientLevel level,
                     double x, double y, double z, int rgb, float scale, int life) {
        // Star spin is 0.12, against 0.05 for glows.
        base(LodestoneParticleTypes.STAR_PARTICLE, rgb, scale, 0.7f, life)
                .setSpinData(SpinParticleData.create(0.12f, 0.0f).setEasing(Easing.QUARTIC_OUT))
                .spawn(level, x, y, z);
    }

    /** A small twinkle, for fields. */
    static void twinkle(ClientLevel level,
                        double x, double y, double z, int rgb, float scale, int life) {
        base(LodestoneParticleTypes.TWINKLE_PARTICLE, rgb, scale, 0.8f, life).spawn(level, x, y, z);
    }

    /** One-shot screenshake, eased out. */
    static void shake(float strength, int duration) {
        // Strength eases from the given value to 0 over duration, using expo-out.
        ScreenshakeHandler.addScreenshake(b -> b
                .setDuration(duration)
                .setStrength(strength, 0f)
                .setEasing(Easing.EXPO_OUT));
    }
}
