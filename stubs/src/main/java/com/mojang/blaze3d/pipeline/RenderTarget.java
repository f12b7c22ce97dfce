// Stand-in for Mojang's Blaze3D (com.mojang.blaze3d.pipeline), not served by any registry: the frame the client paints, a java.awt image.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    public int width;
    public int height;
    private BufferedImage image;

    public RenderTarget(int width, int height) {
        this.resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /** The painted frame, window-sized. */
    public BufferedImage image() {
        return this.image;
    }
}
