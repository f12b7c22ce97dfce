package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

import org.joml.Matrix4f;

/**
 * Name plates for nemesis mobs.
 *
 * A mob whose custom name starts with MARK gets its vanilla name tag replaced
 * by a framed plate tinted with the name's color, drawn within 64 blocks.
 */
@EventBusSubscriber(modid = "spell_atlas", value = Dist.CLIENT)
public final class NemesisPlates {
    private NemesisPlates() {
    }

    /**
     * Prefix that marks a nemesis name.
     */
    public static final String MARK = "\u2720";

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent e) {
        Entity entity = e.getEntity();
        Component text = entity.getCustomName();
        if (text == null || !text.getString().startsWith(MARK)) return;
        // The vanilla tag is suppressed for every marked mob before the distance check, so beyond
        // 64 blocks such a mob shows no name at all.
        e.setCanRender(TriState.FALSE);
        Minecraft mc = Minecraft.getInstance();
        // Comparing squared distance against 64 × 64 = 4096 avoids a square root.
        if (mc.getEntityRenderDispatcher().distanceToSqr(entity) > 64 * 64) return;

        // plate colored by the name's own color; grey if it has none
        TextColor color = text.getStyle().getColor();
        int rgb = color != null ? color.getValue() : 0xAAAAAA;
        PoseStack pose = e.getPoseStack();
        Font font = mc.font;
        pose.pushPose();
        pose.translate(0, entity.getBbHeight() + 0.55, 0);
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative Y scale flips the axis so text coordinates grow downward, as on screen.
        pose.scale(0.025f, -0.025f, 0.025f);
        Matrix4f m = pose.last().pose();
        int w = font.width(text);
        float x = -w / 2f;
        // two see-through backing rectangles: an outer one in the name's
        // color, then a dark inner one, leaving a colored border
        VertexConsumer bg = e.getMultiBufferSource().getBuffer(RenderType.textBackgroundSeeThrough());
        // The outer rectangle is 1 px larger on every side than the inner one, which leaves a 1 px
        // coloured border. 0xE0 in the top byte makes both rectangles mostly opaque.
        rect(bg, m, x - 4, -3, x + w + 4, 11, 0xE0000000 | rgb, e.getPackedLight());
        rect(bg, m, x - 3, -2, x + w + 3, 10, 0xE0100818, e.getPackedLight());
        // faint see-through text, then the normal white pass on top, as the
        // vanilla name tag does
        font.drawInBatch(text, x, 0, 0x40FFFFFF, false,
                m, e.getMultiBufferSource(), Font.DisplayMode.SEE_THROUGH, 0, e.getPackedLight());
        font.drawInBatch(text, x, 0, 0xFFFFFFFF, false, m, e.getMultiBufferSource(),
                Font.DisplayMode.NORMAL, 0, e.getPackedLight());
        pose.popPose();
    }

    private static void rect(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, int argb, int light) {
        // Unpacks ARGB into the byte channels the vertex colour takes.
        int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        vc.addVertex(m, x0, y0, 0.01f).setColor(r, g, b, a).setLight(light);
        vc.addVertex(m, x0, y1, 0.01f).setColor(r, g, b, a).setLight(light);
        vc.addVertex(m, x1, y1, 0.01f).setColor(r, g, b, a).setLight(light);
        vc.addVertex(m, x1, y0, 0.01f).setColor(r, g, b, a).setLight(light);
    }
}
