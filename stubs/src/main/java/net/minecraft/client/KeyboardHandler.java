// Stand-in for Minecraft's client (net.minecraft.client), not served by any registry: the keyboard; keys go to the open screen, or to the key mappings when none is open.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key pressed (action 1), repeated (2) or released (0); key is a GLFW key code. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        InputConstants.setDown(key, action != InputConstants.RELEASE);
        Screen screen = this.minecraft.screen;
        if (screen != null) {
            if (action != InputConstants.RELEASE) {
                screen.keyPressed(key, scanCode, modifiers);
            } else {
                screen.keyReleased(key, scanCode, modifiers);
            }
            return;
        }
        InputConstants.Key mapped = InputConstants.getKey(key, scanCode);
        KeyMapping.set(mapped, action != InputConstants.RELEASE);
        if (action == InputConstants.PRESS) {
            KeyMapping.click(mapped);
        }
    }

    /** A typed character, for the open screen. */
    public void charTyped(long window, int codePoint, int modifiers) {
        Screen screen = this.minecraft.screen;
        if (screen == null || !Character.isBmpCodePoint(codePoint)) {
            return;
        }
        screen.charTyped((char) codePoint, modifiers);
    }

    public String getClipboard() {
        return this.clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text;
    }
}
