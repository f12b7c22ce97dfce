// Stand-in for Mojang's Blaze3D (com.mojang.blaze3d.platform), not served by any registry: a fixed-size headless window and its GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;
    private double guiScale = 1;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        this.setGuiScale(1);
    }

    /** The largest scale not above the wanted one (0 = as large as fits) at which 320×240 still fits. */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < this.width && scale < this.height
                && this.width / (scale + 1) >= 320 && this.height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
        int w = (int) (this.width / scale);
        this.guiScaledWidth = this.width / scale > w ? w + 1 : w;
        int h = (int) (this.height / scale);
        this.guiScaledHeight = this.height / scale > h ? h + 1 : h;
    }

    public double getGuiScale() {
        return this.guiScale;
    }

    public int getGuiScaledWidth() {
        return this.guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return this.guiScaledHeight;
    }

    public int getScreenWidth() {
        return this.width;
    }

    public int getScreenHeight() {
        return this.height;
    }

}
