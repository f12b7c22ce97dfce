// Stand-in for Minecraft's renderer (net.minecraft.client.renderer.entity), not served by any registry: draws an entity into recording buffers; the base posts RenderNameTagEvent.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    /** The base draws only the name tag: RenderNameTagEvent decides, then a named entity gets its tag. */
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        RenderNameTagEvent event = new RenderNameTagEvent(entity, entity.getDisplayName(), poseStack, bufferSource,
                packedLight);
        NeoForge.EVENT_BUS.post(event);
        if (event.canRender().isTrue() || event.canRender().isDefault() && this.shouldShowName(entity)) {
            this.renderNameTag(entity, event.getContent(), poseStack, bufferSource, packedLight, partialTick);
        }
    }

    /**
     * Only a custom name counts here. The game's renderer also checks the entity's own
     * shouldShowName and, for a custom name, whether the crosshair is on the entity.
     */
    protected boolean shouldShowName(T entity) {
        return entity.getCustomName() != null;
    }

    protected void renderNameTag(T entity, Component name, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, float partialTick) {
        poseStack.pushPose();
        poseStack.translate(0.0F, entity.getBbHeight() + 0.5F, 0.0F);
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        poseStack.scale(0.025F, -0.025F, 0.025F);
        float x = -this.font.width(name) / 2F;
        // The tag is drawn once, see-through, at any distance. The game skips far entities and,
        // unless the entity is sneaking, draws the tag a second time in normal mode.
        this.font.drawInBatch(name, x, 0, 0x20FFFFFF, false, poseStack.last().pose(), bufferSource,
                Font.DisplayMode.SEE_THROUGH, 0x40000000, packedLight);
        poseStack.popPose();
    }

    public abstract ResourceLocation getTextureLocation(T entity);

}
