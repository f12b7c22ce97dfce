/*
 * Draws each FamiliarBolt as camera-facing quads in one translucent buffer: a head at the entity's
 * origin and up to five trail quads at earlier points from trail(i). Trail points are placed
 * relative to the interpolated current position, so the trail stays attached to the head between
 * ticks.
 */
package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.zendera.spellatlas.FamiliarBolt;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** A bolt: a trail of fainter quads behind a bright core. */
public class BoltRenderer extends EntityRenderer<FamiliarBolt> {

    public BoltRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means no ground shadow is drawn under the bolt.
        shadowRadius = 0;
    }

    @Override
    public void render(FamiliarBolt b, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        Vector3f c = b.colour();
        double x = Mth.lerp(partialTick, b.xo, b.getX());
        double y = Mth.lerp(partialTick, b.yo, b.getY());
        double z = Mth.lerp(partialTick, b.zo, b.getZ());
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(FamiliarRenderer.ORB));
        // The trail, smaller and fainter with each step back.
        for (int i = 1; i < 6; i++) {
            Vec3 at = b.trail(i);
            if (at == null) continue;
            // k runs from 5/6 at i=1 to 1/6 at i=5, so sizes fall from 0.144 to 0.08 and the last
            // argument from 0.5 to 0.1.
            float k = 1f - i / 6f;
            pose.pushPose();
            // The pose origin is the bolt's rendered position, so each offset is the stored point
            // minus that interpolated position.
            pose.translate(at.x - x, at.y - y, at.z - z);
            // Rotating by the camera orientation turns the quad to face the viewer.
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            FamiliarRenderer.quad(pose, vc, 0.16f * (0.4f + 0.6f * k), c, 0.6f * k);
            pose.popPose();
        }
        // The head.
        pose.pushPose();
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        FamiliarRenderer.quad(pose, vc, 0.20f, c, 0.85f);
        pose.popPose();
        super.render(b, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(FamiliarBolt b) {
        return FamiliarRenderer.ORB;
    }
}
