package dev.zendera.spellatlas.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.zendera.spellatlas.SchoolFamiliar;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

/**
 * API for addons that render familiars themselves. These helpers hand out the same values the
 * built-in familiar renderer uses, so custom forms keep the same motion and glow.
 */
public final class FamiliarApi {
    private FamiliarApi() {}

    /**
     * The familiar shape the built-in renderer uses for the given school.
     */
    public static String shape(String school) {
        // Delegates, so addon and built-in familiars always agree.
        return FamiliarRenderer.shape(school);
    }

    /**
     * The familiar's render scale at the given partial tick. To draw other geometry at the same
     * scale, push a pose scale with it.
     */
    public static float size(SchoolFamiliar familiar, float partialTick) {
        // Same value the built-in renderer scales by at this partial tick.
        return FamiliarRenderer.size(familiar, partialTick);
    }

    /**
     * The familiar's fade value at the given partial tick, as the built-in renderer computes it.
     */
    public static float fade(SchoolFamiliar familiar, float partialTick, EntityRenderDispatcher dispatcher) {
        // Delegates so the fade matches the built-in familiars exactly.
        return FamiliarRenderer.fade(familiar, partialTick, dispatcher);
    }

    /**
     * Emit the familiar's school glow into {@code buffers}, as the built-in familiars draw it.
     */
    public static void glow(
            SchoolFamiliar familiar, float partialTick, PoseStack poses, MultiBufferSource buffers,
            EntityRenderDispatcher dispatcher) {

        // The renderer's final flag is always passed as false from here.
        FamiliarRenderer.glow(familiar, partialTick, poses, buffers, dispatcher, false);
    }
}
