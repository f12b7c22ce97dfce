/*
 * Replaces how the familiar entity is drawn on the client with a GeckoLib model whose shape,
 * texture, tint and animation follow the familiar's state. The renderer, one shared animatable and
 * one shared model work together through the static current shape name: render writes it before
 * handing off to GeckoLib, and the model's resource lookups read it during that same call. The
 * animation controller picks cast, fight or idle from the entity GeckoLib attaches to the
 * animation state. Fade and size from FamiliarApi drive both the scale and the alpha of the tint.
 */
package dev.zendera.spellatlas.client.geo;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.zendera.spellatlas.SchoolFamiliar;
import dev.zendera.spellatlas.SpellAtlas;
import dev.zendera.spellatlas.client.FamiliarApi;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Turns the familiar entity into a GeckoLib-driven geo model client-side.
 */
public final class FamiliarGeo {
    private FamiliarGeo() {}

    // Shared by every shape; only the geo and texture resources change.
    private static final RawAnimation IDLE  = RawAnimation.begin().thenLoop("animation.familiar.idle");
    private static final RawAnimation FIGHT = RawAnimation.begin().thenLoop("animation.familiar.fight");
    private static final RawAnimation CAST  = RawAnimation.begin().thenPlay("animation.familiar.cast");

    private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("spell_atlas",
            "animations/familiar.animation.json");

    public static EntityRenderer<SchoolFamiliar> renderer(EntityRendererProvider.Context ctx) {
        return new Renderer(ctx);
    }

    /**
     * A single instance is built per renderer and passed to every familiar it draws, so its
     * instance cache is the one GeckoLib holds for this renderer.
     */
    static final class Animatable implements GeoReplacedEntity {
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        @Override public EntityType<?> getReplacingEntityType() {
            return SpellAtlas.FAMILIAR.get();
        }

        @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // The controller blends over 4 ticks when its chosen animation changes; the handler
            // runs every frame and returns a new choice each time.
            controllers.add(new AnimationController<>(this, "main", 4, state -> {
                Object e = state.getData(DataTickets.ENTITY);
                // A cast flash takes priority over the familiar's mode.
                if (e instanceof SchoolFamiliar f && f.flashAmount(state.getPartialTick()) > 0.3f)
                    return state.setAndContinue(CAST);
                // Mode 1 selects the looping fight animation; any other mode, or a non-familiar
                // entity, falls back to idle.
                return state.setAndContinue(
                        e instanceof SchoolFamiliar f && f.mode() == 1
                                ? FIGHT : IDLE);
            }));
        }

        @Override public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }
    }

    /**
     * Model and texture paths are built from the current shape, so current "orb" gives
     * spell_atlas:geo/familiar/orb.geo.json and spell_atlas:textures/entity/familiar_geo/orb.png;
     * the animation file is the same for every shape.
     */
    static final class Model extends GeoModel<Animatable> {
        @Override public ResourceLocation getModelResource(Animatable a) {
            // Shape set by the renderer for the familiar being drawn.
            return ResourceLocation.fromNamespaceAndPath("spell_atlas",
                    "geo/familiar/" + current + ".geo.json");
        }
        @Override public ResourceLocation getTextureResource(Animatable a) {
            return ResourceLocation.fromNamespaceAndPath("spell_atlas",
                    "textures/entity/familiar_geo/" + current + ".png");
        }
        @Override public ResourceLocation getAnimationResource(Animatable a) {
            return ANIMATIONS;
        }
        /**
         * Translucent rendering is what lets the alpha from getRenderColor fade the model.
         */
        @Override public RenderType getRenderType(Animatable a, ResourceLocation texture) {
            return RenderType.entityTranslucent(texture);
        }
    }

    static final class Renderer extends GeoReplacedEntityRenderer<SchoolFamiliar, Animatable> {
        Renderer(EntityRendererProvider.Context ctx) {
            super(ctx, new Model(), new Animatable());
            // A radius of zero means no shadow is cast under the familiar.
            shadowRadius = 0;
        }

        @Override public void render(SchoolFamiliar f, float yaw, float pt, PoseStack pose,
                                     MultiBufferSource buffers, int light) {
            // The glow is drawn before the fade check, so it still appears when the model itself
            // is skipped.
            float fade = FamiliarApi.fade(f, pt, entityRenderDispatcher);
            FamiliarApi.glow(f, pt, pose, buffers, entityRenderDispatcher);
            // At a fade of 0.02 or less the model is not drawn at all.
            if (fade <= 0.02f) return;

            // This has to happen before super.render, because the shared model reads current while
            // building its resource paths.
            current = FamiliarApi.shape(f.school());
            // A size of 1 becomes a uniform scale of 2.2; the push and pop keep the scale from
            // leaking into later rendering.
            float s = FamiliarApi.size(f, pt) * 2.2f;
            pose.pushPose();
            pose.scale(s, s, s);
            // Always drawn at full brightness.
            super.render(f, yaw, pt, pose, buffers, LightTexture.FULL_BRIGHT);
            pose.popPose();
        }

        @Override public Color getRenderColor(Animatable a, float pt, int light) {
            // With no entity being drawn the model is left untinted white.
            SchoolFamiliar f = getCurrentEntity();
            if (f == null) return Color.WHITE;
            Vector3f c = f.colour();
            float fade = FamiliarApi.fade(f, pt, entityRenderDispatcher);
            // The alpha follows the fade, so a fade of 0.5 gives 0.95 × 0.5 = 0.475.
            return Color.ofRGBA(c.x(), c.y(), c.z(), 0.95f * fade);
        }
    }

    // Shape of the familiar currently being drawn, read by the shared model.
    private static String current = "orb";
}
