// Stand-in for Mojang's Blaze3D (com.mojang.blaze3d.systems), not served by any registry: render state; only the shader colour matters, GuiGraphics tints with it.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1F, 1F, 1F, 1F};

    private RenderSystem() {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    /** Blending is always on in the Java2D painter. */
    public static void enableBlend() {
    }

}
