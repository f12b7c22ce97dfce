// Stand-in for GeckoLib (software.bernie.geckolib), not served by any registry: draws an entity as a geo model: runs the animation controllers and records the frame (no 3D drawing).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.Color;

/**
 * Runs every controller of the entity's instance manager for the frame and stores the resources,
 * render type, colour, light and each controller's first animation name in lastFrame. Unlike
 * GeckoLib, which draws the model here, it writes nothing to the pose stack or buffer source.
 */
public class GeoReplacedEntityRenderer<E extends Entity, T extends GeoAnimatable> extends EntityRenderer<E> {

    /** What the last render drew: resources, render type, colour, light and each controller's animation. */
    public record Frame(ResourceLocation model, ResourceLocation texture, ResourceLocation animations,
                        RenderType renderType, Color color, int light, Map<String, String> playing) {}

    protected final GeoModel<T> model;
    protected final T animatable;
    protected E currentEntity;
    private Frame lastFrame;

    public GeoReplacedEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model, T animatable) {
        super(renderManager);
        this.model = model;
        this.animatable = animatable;
    }

    /** The entity being drawn, set during render. */
    public E getCurrentEntity() {
        return currentEntity;
    }

    public ResourceLocation getTextureLocation(E entity) {
        return model.getTextureResource(animatable);
    }

    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.WHITE;
    }

    public Frame lastFrame() {
        return lastFrame;
    }

    public void render(E entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        currentEntity = entity;
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(entity.getId());
        Map<String, String> playing = new LinkedHashMap<>();
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            AnimationState<T> state = new AnimationState<>(animatable, partialTick);
            state.setData(DataTickets.ENTITY, entity);
            controller.process(state);
            var current = controller.getCurrentRawAnimation();
            playing.put(controller.getName(), current == null || current.getAnimationStages().isEmpty()
                    ? "" : current.getAnimationStages().getFirst().animationName());
        }
        ResourceLocation texture = getTextureLocation(entity);
        lastFrame = new Frame(model.getModelResource(animatable), texture, model.getAnimationResource(animatable),
                model.getRenderType(animatable, texture), getRenderColor(animatable, partialTick, packedLight), packedLight, playing);
    }
}
