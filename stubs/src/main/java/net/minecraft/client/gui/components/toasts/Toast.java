// Stand-in for Minecraft's client (net.minecraft.client.gui.components.toasts), not served by any registry: a notification in the top right corner.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    Object NO_TOKEN = new Object();

    /** Draws the toast at (0, 0) and says whether it stays. */
    Visibility render(GuiGraphics guiGraphics, ToastComponent toastComponent, long timeSinceLastVisible);

    default Object getToken() {
        return NO_TOKEN;
    }

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    default int slotCount() {
        return (this.height() + 31) / 32;
    }

    enum Visibility {
        SHOW,
        HIDE
    }
}
