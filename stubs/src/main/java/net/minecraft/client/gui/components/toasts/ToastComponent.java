// Stand-in for Minecraft's client (net.minecraft.client.gui.components.toasts), not served by any registry: shows up to five toasts down the top right corner, the rest queued.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    private static final int SLOTS = 5;

    private final Minecraft minecraft;
    private final List<Shown> visible = new ArrayList<>();
    private final Deque<Toast> queued = new ArrayDeque<>();

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addToast(Toast toast) {
        this.queued.add(toast);
    }

    public void clear() {
        this.visible.clear();
        this.queued.clear();
    }

    public Minecraft getMinecraft() {
        return this.minecraft;
    }

    public double getNotificationDisplayTimeMultiplier() {
        return this.minecraft.options.notificationDisplayTime().get();
    }

    /** Fills free slots from the queue, draws each shown toast at its slot, drops those that answer HIDE. */
    public void render(GuiGraphics guiGraphics) {
        if (this.minecraft.options.hideGui) {
            return;
        }
        while (!this.queued.isEmpty() && this.usedSlots() + this.queued.peek().slotCount() <= SLOTS) {
            Toast toast = this.queued.poll();
            this.visible.add(new Shown(toast, Util.getMillis(), this.freeSlot(toast.slotCount())));
        }
        long now = Util.getMillis();
        // Each toast is drawn at its slot at once and removed on the frame it answers HIDE, where
        // Minecraft slides it in from the right edge first and back out before dropping it.
        this.visible.removeIf(shown -> {
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(guiGraphics.guiWidth() - shown.toast.width(), shown.slot * 32, 800.0F);
            Toast.Visibility visibility = shown.toast.render(guiGraphics, this, now - shown.since);
            guiGraphics.pose().popPose();
            return visibility == Toast.Visibility.HIDE;
        });
    }

    private int usedSlots() {
        int used = 0;
        for (Shown shown : this.visible) {
            used += shown.toast.slotCount();
        }
        return used;
    }

    private int freeSlot(int size) {
        for (int slot = 0; slot <= SLOTS - size; slot++) {
            boolean free = true;
            for (Shown shown : this.visible) {
                if (slot < shown.slot + shown.toast.slotCount() && shown.slot < slot + size) {
                    free = false;
                    break;
                }
            }
            if (free) {
                return slot;
            }
        }
        return 0;
    }

    private record Shown(Toast toast, long since, int slot) {
    }
}
