package dev.zendera.spellatlas.client.fx;

import dev.zendera.spellatlas.Fx;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;

/**
 * Client renderer for Fx payloads. Payload.kind selects a family; unknown kinds
 * render nothing. All geometry is driven by the payload's params.
 */
public final class FxPlayer {
    private FxPlayer() {}

    public static void play(Fx.Payload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        RandomSource r = mc.level.random;
        double x = p.x(), y = p.y(), z = p.z();
        int c = p.rgb();
        // Read once per payload. If Lodestone breaks mid-payload, hq stays true for the remaining
        // counts.
        boolean hq = ClientFx.lodestone();

        switch (p.kind()) {
            // Burst: a spherical spark spray with glows on every third, plus a central star.
            case "burst" -> {
                // a drives count and size. a = 0 gives 6 sparks, and a = 1 gives 20.
                int n = 6 + (int) (p.a() * 14);
                for (int i = 0; i < n; i++) {
                    double yaw = r.nextDouble() * Math.PI * 2;
                    // Taking acos of a uniform value in [-1, 1] spreads directions evenly over the
                    // sphere instead of bunching them at the poles.
                    double pitch = Math.acos(r.nextDouble() * 2 - 1);
                    double s = p.b() * (0.6 + r.nextDouble() * 0.6);
                    double dx = Math.sin(pitch) * Math.cos(yaw);
                    double dy = Math.cos(pitch);
                    double dz = Math.sin(pitch) * Math.sin(yaw);
                    ClientFx.spark(x, y, z, c, 0.12f * p.a(), 12 + r.nextInt(8), dx * s, dy * s, dz * s);
                    // Glows spawn on i = 0, 3, 6 and so on. With n = 6 that is two glows.
                    if (i % 3 == 0) ClientFx.glow(x + dx * 0.3, y + dy * 0.3, z + dz * 0.3, c, 0.25f * p.a(), 20,
                            dx * s * 0.4, dy * s * 0.4, dz * s * 0.4);
                }
                ClientFx.star(x, y, z, c, 0.6f * p.a(), 14);
            }
            // Ring: a band of glows, with twinkles on the rim when Lodestone is active.
            case "ring" -> {
                double radius = p.a();
                // At least 12 points. A radius of 3 gives 30.
                int n = Math.max(12, (int) (radius * 10));
                for (int i = 0; i < n; i++) {
                    // b is a phase offset in radians that rotates where the ring starts.
                    double a = p.b() + (Math.PI * 2 * i / n);
                    ClientFx.glow(x + Math.cos(a) * radius, y, z + Math.sin(a) * radius, c, 0.18f, 14, 0, 0.01, 0);
                    if (hq && i % 4 == 0)
                        ClientFx.twinkle(x + Math.cos(a) * radius, y + 0.05, z + Math.sin(a) * radius, c, 0.12f, 10);
                }
            }
            // Pillar: rising orbs above the base point, with a star at a random height.
            case "pillar" -> {
                // 6 orbs with Lodestone, 4 without.
                for (int i = 0; i < (hq ? 6 : 4); i++) {
                    double h = r.nextDouble() * p.a();
                    ClientFx.glow(x + (r.nextDouble() - 0.5) * 0.3, y + h, z + (r.nextDouble() - 0.5) * 0.3,
                            c, 0.35f, 30, 0, 0.03, 0);
                }
                ClientFx.star(x, y + r.nextDouble() * p.a(), z, c, 0.2f, 20);
            }
            // Implode: sparks converging on the centre plus a central flash, then shake.
            case "implode" -> {
                for (int i = 0; i < 70; i++) {
                    double yaw = r.nextDouble() * Math.PI * 2;
                    double pitch = Math.acos(r.nextDouble() * 2 - 1);
                    double dx = Math.sin(pitch) * Math.cos(yaw);
                    double dy = Math.cos(pitch);
                    double dz = Math.sin(pitch) * Math.sin(yaw);
                    double rad = p.a();
                    // Sparks start on a sphere of radius a and move inward at a/14 per tick,
                    // covering the radius in about 14 ticks if undamped.
                    ClientFx.spark(x + dx * rad, y + dy * rad, z + dz * rad, c, 0.15f, 16,
                            -dx * rad / 14, -dy * rad / 14, -dz * rad / 14);
                }
                ClientFx.star(x, y, z, c, 1.4f, 24);
                // The shake uses b even when it is zero or negative, unlike shockwave, which
                // checks b > 0.
                ClientFx.shake(p.b(), 20);
            }
            // Shockwave: Iron's rendered blastwave disc plus an outward ring of motes
            // and sparks, and a shake when b is positive.
            case "shockwave" -> {
                ClientFx.blastwave(x, y + 0.05, z, c, p.a());
                int n = 48;
                for (int i = 0; i < n; i++) {
                    double a = Math.PI * 2 * i / n;
                    // Motes move outward at a/14 per tick. Sparks on even indices, 24 of them,
                    // move at a/10.
                    ClientFx.glow(x + Math.cos(a) * 0.5, y + 0.15, z + Math.sin(a) * 0.5, c, 0.3f, 18,
                            Math.cos(a) * p.a() / 14, 0.01, Math.sin(a) * p.a() / 14);
                    if (i % 2 == 0) ClientFx.spark(x, y + 0.2, z, c, 0.1f, 12,
                            Math.cos(a) * p.a() / 10, 0.02, Math.sin(a) * p.a() / 10);
                }
                if (p.b() > 0) ClientFx.shake(p.b(), 14);
            }
            // Confetti: three-colour twinkles and sparks scattered around a point.
            case "confetti" -> {
                // Colours cycle by i % 3: the school colour, then two fixed ones.
                int[] colours = {c, 0xE3B341, 0xFFFFFF};
                for (int i = 0; i < 70; i++) {
                    int col = colours[i % 3];
                    // Horizontal offsets fall within ±a/2 of the centre.
                    double ox = (r.nextDouble() - 0.5) * p.a();
                    double oz = (r.nextDouble() - 0.5) * p.a();
                    ClientFx.twinkle(x + ox, y + r.nextDouble() * 1.5, z + oz, col, 0.15f, 30 + r.nextInt(20));
                    if (i % 4 == 0) ClientFx.spark(x, y, z, col, 0.1f, 20,
                            ox * 0.1, 0.15 + r.nextDouble() * 0.1, oz * 0.1);
                }
            }
            // Wobble ring: a rippling band.
            case "wobblering" -> {
                double radius = p.a();
                int n = Math.max(16, (int) (radius * 12));
                for (int i = 0; i < n; i++) {
                    double a = p.b() + (Math.PI * 2 * i / n);
                    // The radius wobbles by ±8% in five lobes. b shifts both the lobes and the
                    // vertical ripple.
                    double rr = radius * (1 + 0.08 * Math.sin(a * 5 + p.b() * 6));
                    ClientFx.glow(x + Math.cos(a) * rr, y + 0.05 * Math.sin(a * 3 + p.b() * 4),
                            z + Math.sin(a) * rr, c, 0.2f, 12, 0, 0.005, 0);
                }
            }
            // Vortex: inward + tangential swirl about the Y axis.
            case "vortex" -> {
                for (int i = 0; i < 10; i++) {
                    double a = p.b() * 2 + r.nextDouble() * Math.PI * 2;
                    double rr = p.a() * (0.6 + r.nextDouble() * 0.4);
                    double h = (r.nextDouble() - 0.5) * 2;
                    double px = x + Math.cos(a) * rr, pz = z + Math.sin(a) * rr;
                    // Velocity is 0.12 tangential plus 0.05 toward the axis, giving the inward
                    // swirl.
                    double vx = -Math.sin(a) * 0.12 - Math.cos(a) * 0.05;
                    double vz = Math.cos(a) * 0.12 - Math.sin(a) * 0.05;
                    // Vertical motion of -h * 0.03 pulls each particle back toward the centre
                    // height.
                    if (i % 2 == 0) ClientFx.spark(px, y + h, pz, c, 0.1f, 18, vx, -h * 0.03, vz);
                    else ClientFx.glow(px, y + h, pz, c, 0.18f, 22, vx, -h * 0.03, vz);
                }
            }
            // Vignette: a screen rim flash.
            case "vignette" -> Vignette.flash(c, p.a());
            // Spiral: three glows climbing a spiral over game time.
            case "spiral" -> {
                // Positions come from game time, not randomness. Three glows sit 120° apart, and
                // two calls on the same tick overlap.
                double t = mc.level.getGameTime() * 0.15;
                for (int i = 0; i < 3; i++) {
                    double a = t + i * (Math.PI * 2 / 3);
                    // Height climbs from 0 to b every 25 ticks, with the three glows offset by a
                    // third of that cycle.
                    double h = ((mc.level.getGameTime() * 0.04) + i / 3.0) % 1.0 * p.b();
                    ClientFx.glow(x + Math.cos(a) * p.a(), y + h, z + Math.sin(a) * p.a(),
                            c, 0.16f, 16, 0, 0.01, 0);
                }
            }
            // Dome: a shell of motes over a flattened half sphere.
            case "dome" -> {
                for (int k = 0; k < 8; k++) {
                    double a = p.b() + k * (Math.PI / 4);
                    for (int j = 1; j < 9; j++) {
                        // j = 1..8 gives latitudes of 10° to 80°, so there are no points at the
                        // rim or apex. The result is 8 × 8 = 64 glows.
                        double lat = j * (Math.PI / 2 / 9);
                        // The 0.6 factor flattens the height.
                        ClientFx.glow(x + Math.cos(a) * Math.cos(lat) * p.a(), y + Math.sin(lat) * p.a() * 0.6,
                                z + Math.sin(a) * Math.cos(lat) * p.a(), c, 0.2f, 14, 0, 0, 0);
                    }
                }
            }
            // Rise: a ring of glows drifting upward, with twinkles up to height b.
            case "rise" -> {
                for (int i = 0; i < 24; i++) {
                    double a = Math.PI * 2 * i / 24;
                    // An upward speed of b/26 over a 26-tick life rises roughly b, if undamped.
                    ClientFx.glow(x + Math.cos(a) * p.a(), y, z + Math.sin(a) * p.a(), c, 0.22f, 26, 0,
                            p.b() / 26, 0);
                    if (i % 3 == 0) ClientFx.twinkle(x + Math.cos(a) * p.a(), y + r.nextDouble() * p.b(),
                            z + Math.sin(a) * p.a(), c, 0.12f, 18);
                }
            }
            default -> { }
        }
    }

}
