// Stand-in for Minecraft's client (net.minecraft.client), not served by any registry: the mouse; the start moves, presses and scrolls it, and it drives the open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    /** The cursor in window pixels. */
    private double xpos;
    private double ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return this.xpos;
    }

    public double ypos() {
        return this.ypos;
    }

    /** The cursor's GUI-scaled x. */
    public double guiX() {
        return this.xpos * this.minecraft.getWindow().getGuiScaledWidth() / this.minecraft.getWindow().getScreenWidth();
    }

    /** The cursor's GUI-scaled y. */
    public double guiY() {
        return this.ypos * this.minecraft.getWindow().getGuiScaledHeight() / this.minecraft.getWindow().getScreenHeight();
    }

    /** The cursor moved to (x, y) in window pixels; with a button held the screen gets a drag. */
    public void onMove(long window, double x, double y) {
        double oldX = this.guiX();
        double oldY = this.guiY();
        this.xpos = x;
        this.ypos = y;
        Screen screen = this.minecraft.screen;
        if (screen != null && this.activeButton != -1) {
            double mx = this.guiX();
            double my = this.guiY();
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(screen, mx, my)).isCanceled()) {
                screen.mouseDragged(mx, my, this.activeButton, mx - oldX, my - oldY);
            }
        }
    }

    /** A button pressed (action 1) or released (action 0) at the cursor. */
    public void onPress(long window, int button, int action, int modifiers) {
        boolean press = action == InputConstants.PRESS;
        this.activeButton = press ? button : -1;
        Screen screen = this.minecraft.screen;
        if (screen == null) {
            InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
            KeyMapping.set(key, press);
            if (press) {
                KeyMapping.click(key);
            }
            return;
        }
        double mx = this.guiX();
        double my = this.guiY();
        if (press) {
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mx, my, button)).isCanceled()) {
                screen.mouseClicked(mx, my, button);
            }
        } else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, mx, my, button)).isCanceled()) {
            screen.mouseReleased(mx, my, button);
        }
    }

    /** A wheel turn: positive yOffset is away from the user (scroll up). */
    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = this.minecraft.screen;
        if (screen == null) {
            return;
        }
        double mx = this.guiX();
        double my = this.guiY();
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, mx, my, yOffset)).isCanceled()) {
            screen.mouseScrolled(mx, my, xOffset, yOffset);
        }
    }
}
