// Stand-in for Minecraft's renderer (net.minecraft.client.renderer.entity), not served by any registry: the renderers by entity type and the camera they face.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Camera camera = new Camera();
    private final Font font;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    public EntityRenderDispatcher(Font font) {
        this.font = font;
    }

    /** Builds each registered provider's renderer (EntityRenderersEvent.RegisterRenderers). */
    public void createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, this.font);
        providers.forEach((type, provider) -> this.renderers.put(type, provider.create(context)));
    }

    /** The entity type's renderer; a type nobody registered one for gets a NoopRenderer (name tag only). */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) this.renderers.computeIfAbsent(entity.getType(),
                type -> new NoopRenderer<>(new EntityRendererProvider.Context(this, this.font)));
    }

    public Quaternionf cameraOrientation() {
        return this.camera.rotation();
    }

    public double distanceToSqr(Entity entity) {
        return this.camera.getPosition().distanceToSqr(entity.position());
    }

    /** Draws one entity with its renderer, offset from the camera, into the recording buffers. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = this.getRenderer(entity);
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTicks, poseStack, buffers, packedLight);
        poseStack.popPose();
    }
}
