/*
 * Draws each school familiar as flat camera-facing sprite cards tinted with the familiar's colour
 * and lit fullbright. render first calls glow, which fades everything out near the camera, then
 * draws a trail from up to nine past positions, a spinning halo, a soft glow and a two-frame shape
 * sprite. The shape is picked by keywords in the school path. Its textures are cached per shape
 * name in a shared map. The size and fade helpers repeat the formulas that glow computes inline.
 */
package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.zendera.spellatlas.SchoolFamiliar;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class FamiliarRenderer extends EntityRenderer<SchoolFamiliar> {

    /**
     * Package-visible base sprite: it is the entity texture and is also used for the trail cards
     * and the inner glow.
     */
    static final ResourceLocation ORB =
            ResourceLocation.fromNamespaceAndPath("spell_atlas", "textures/entity/familiar.png");
    private static final ResourceLocation HALO =
            ResourceLocation.fromNamespaceAndPath("spell_atlas", "textures/entity/familiar_halo.png");

    /** Picks the familiar's shape name from keywords in the school's path; "orb" when none match. */
    static String shape(final String school) {
        // An unparsable id gives null and so an empty path, which falls through to "orb". Checks
        // run top to bottom and the first match wins, so "mod:lightning" gives "spark" even though
        // it also contains "light".
        final ResourceLocation rl = ResourceLocation.tryParse(school);
        final String p = rl == null ? "" : rl.getPath();
        if (p.contains("fire") || p.contains("flame") || p.contains("blaze")) return "flame";
        if (p.contains("ice") || p.contains("frost") || p.contains("snow") || p.contains("cold")) return "crystal";
        if (p.contains("lightning") || p.contains("storm") || p.contains("thunder")
                || p.contains("wind") || p.contains("air")) return "spark";
        if (p.contains("holy") || p.contains("light") || p.contains("sun") || p.contains("divine")) return "winged";
        if (p.contains("nature") || p.contains("earth") || p.contains("plant") || p.contains("life")) return "sprout";
        if (p.contains("blood") || p.contains("water") || p.contains("aqua") || p.contains("ocean")) return "droplet";
        if (p.contains("ender") || p.contains("void") || p.contains("space")) return "pearl";
        if (p.contains("evocation") || p.contains("arcane") || p.contains("rune")) return "rune";
        if (p.contains("eldritch") || p.contains("abyss") || p.contains("shadow") || p.contains("dark")) return "eye";
        return "orb";
    }

    /**
     * Filled lazily, one two-frame array per shape name, so every school that maps to the same
     * shape shares one array.
     */
    private static final Map<String, ResourceLocation[]> SHAPES = new HashMap<>();

    /**
     * frame must be 0 or 1, because it indexes the two-element array built on first use.
     */
    private static ResourceLocation shapeTexture(final String school, final int frame) {
        return SHAPES
                .computeIfAbsent(shape(school),
                        s -> new ResourceLocation[] {
                                ResourceLocation.fromNamespaceAndPath("spell_atlas",
                                        "textures/entity/familiar/" + s + "_0.png"),
                                ResourceLocation.fromNamespaceAndPath("spell_atlas",
                                        "textures/entity/familiar/" + s + "_1.png")
                        })[frame];
    }

    public FamiliarRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0;
    }

    @Override
    public void render(final SchoolFamiliar f, final float yaw, final float partialTick,
            final PoseStack pose, final MultiBufferSource buffers, final int light) {
        // The glow cards go into the buffers before the base entity rendering, with the shape
        // sprite enabled.
        glow(f, partialTick, pose, buffers, this.entityRenderDispatcher, true);
        super.render(f, yaw, partialTick, pose, buffers, light);
    }

    /** The orb's visual size: shrinks with tier, pulses gently, smaller in mode 2, swells on flash. */
    static float size(final SchoolFamiliar f, final float partialTick) {
        final float t = f.tickCount + partialTick;
        // With tier 1, a mode other than 2 and no flash, this is 0.46 ± 0.02. Tier 3 gives 0.36 ±
        // 0.02. Mode 2 scales the result by 0.8, and a flash amount of 1 scales it by 1.12.
        return (0.46F - 0.05F * (f.tier() - 1) + (float) Math.sin(t * 0.20) * 0.02F)
                * (f.mode() == 2 ? 0.8F : 1.0F)
                * (1.0F + 0.12F * f.flashAmount(partialTick));
    }

    /** 0 when hugging the camera, 1 at 2 blocks or more. */
    static float fade(final SchoolFamiliar f, final float partialTick,
            final EntityRenderDispatcher entityRenderDispatcher) {
        final double toCamera = entityRenderDispatcher.camera.getPosition()
                .distanceTo(f.getPosition(partialTick));
        // For example, 0.8 blocks gives 0, 1.4 blocks gives 0.5 and 2.0 blocks or more gives 1.
        return (float) Mth.clamp((toCamera - 0.8) / 1.2, 0.0, 1.0);
    }

    /** Draws the school-coloured sprite cards: the trail, the spinning halo, the glow and,
     *  if {@code shape} is set, the fullbright animated shape on top (otherwise a smaller orb). */
    static void glow(final SchoolFamiliar f, final float partialTick, final PoseStack pose,
            final MultiBufferSource buffers, final EntityRenderDispatcher entityRenderDispatcher,
            final boolean shape) {
        final Vector3f c = f.colour();
        final float time = f.tickCount + partialTick;
        final float flash = f.flashAmount(partialTick);
        // Same formula as size(); change both together.
        float size = (0.46F - 0.05F * (f.tier() - 1) + (float) Math.sin(time * 0.20) * 0.02F)
                * (f.mode() == 2 ? 0.8F : 1.0F) * (1.0F + 0.12F * flash);
        final double toCamera = entityRenderDispatcher.camera.getPosition()
                .distanceTo(f.getPosition(partialTick));
        final float fade = (float) Mth.clamp((toCamera - 0.8) / 1.2, 0.0, 1.0);
        // A fade of 0.02 or less means the camera is within about 0.824 blocks, and then nothing
        // at all is drawn.
        if (fade <= 0.02F) return;
        if (!shape) size *= 0.8F;
        // The pose is already at the entity's interpolated position, so trail points are
        // translated by their offset from it.
        final double x = Mth.lerp(partialTick, f.xo, f.getX());
        final double y = Mth.lerp(partialTick, f.yo, f.getY());
        final double z = Mth.lerp(partialTick, f.zo, f.getZ());
        final VertexConsumer ghost = buffers.getBuffer(RenderType.entityTranslucent(ORB));
        // trail points sitting on the familiar itself are skipped
        for (int i = 1; i < 10; i++) {
            final Vec3 at = f.trail(i);
            // A squared distance of 0.0025 is 0.05 blocks.
            if (at == null || at.distanceToSqr(x, y, z) < 0.0025) continue;
            // k runs from 0.9 for the newest point down to 0.1 for i = 9. Trail cards therefore
            // shrink from 0.845 to 0.405 of size, and alpha drops from 0.405 to 0.045 times fade.
            final float k = 1.0F - i / 10.0F;
            pose.pushPose();
            pose.translate(at.x - x, at.y - y + 0.2, at.z - z);
            // Rotating by the camera orientation makes each card face the viewer.
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            // older points are smaller and fainter
            quad(pose, ghost, size * (0.35F + 0.55F * k), c, 0.45F * k * fade);
            pose.popPose();
        }
        // drawn a little above its feet
        pose.pushPose();
        pose.translate(0.0, 0.2, 0.0);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        pose.pushPose();
        // The halo turns 3 degrees per tick, and this rotation is popped before the glow and shape
        // cards are drawn.
        pose.mulPose(Axis.ZP.rotationDegrees(time * 3.0F));
        // At tier 1 the halo is 1.78 times size with alpha 0.41 times fade. Each extra tier
        // shrinks it and makes it more opaque.
        quad(pose, buffers.getBuffer(RenderType.entityTranslucent(HALO)), size * (1.9F - 0.12F * f.tier()), c,
                (0.35F + 0.06F * f.tier()) * fade);
        pose.popPose();
        quad(pose, buffers.getBuffer(RenderType.entityTranslucent(ORB)), size * 0.75F, c,
                (0.22F + 0.07F * f.tier()) * fade);
        // The frame flips between 0 and 1 every 6 ticks. The emissive render type keeps the shape
        // bright on top.
        if (shape) quad(pose, buffers.getBuffer(
                RenderType.entityTranslucentEmissive(
                        shapeTexture(f.school(), (f.tickCount / 6) % 2))),
                size * 1.25F, c, fade);
        pose.popPose();
    }

    static void quad(final PoseStack pose, final VertexConsumer vc, final float s, final Vector3f c,
            final float alpha) {
        final Matrix4f m = pose.last().pose();
        // Colour components are expected in 0..1 and are scaled to 0..255 bytes. The alpha is
        // scaled the same way.
        final int r = (int) (c.x() * 255), g = (int) (c.y() * 255), b = (int) (c.z() * 255), a = (int) (alpha * 255);
        // The four corners go anticlockwise from the bottom left. v is 1 at the bottom so the
        // texture is upright.
        vertex(vc, pose, m, -s, -s, 0, 1, r, g, b, a);
        vertex(vc, pose, m, s, -s, 1, 1, r, g, b, a);
        vertex(vc, pose, m, s, s, 1, 0, r, g, b, a);
        vertex(vc, pose, m, -s, s, 0, 0, r, g, b, a);
    }

    private static void vertex(final VertexConsumer vc, final PoseStack pose, final Matrix4f m,
            final float x, final float y, final float u, final float v,
            final int r, final int g, final int b, final int a) {
        // Every vertex uses FULL_BRIGHT rather than the light value passed to render, so world
        // lighting never dims the cards.
        vc.addVertex(m, x, y, 0).setColor(r, g, b, a).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose.last(), 0, 1, 0);
    }

    @Override
    public ResourceLocation getTextureLocation(final SchoolFamiliar f) {
        // Only ORB is returned, whatever the school.
        return ORB;
    }
}
