// Stand-in for NeoForge's client events (net.neoforged.neoforge.client.event), not served by any registry: a tooltip being drawn; Color sets its background and border colours.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class RenderTooltipEvent extends Event {
    private final ItemStack itemStack;

    protected RenderTooltipEvent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    /** The item the tooltip is for; empty for a plain text tooltip. */
    public ItemStack getItemStack() {
        return this.itemStack;
    }

    public static class Color extends RenderTooltipEvent {
        private int background;
        private int borderStart;
        private int borderEnd;

        public Color(ItemStack stack, int background, int borderStart, int borderEnd) {
            super(stack);
            this.background = background;
            this.borderStart = borderStart;
            this.borderEnd = borderEnd;
        }

        public int getBackground() {
            return this.background;
        }

        public void setBackground(int background) {
            this.background = background;
        }

        public int getBorderStart() {
            return this.borderStart;
        }

        public void setBorderStart(int borderStart) {
            this.borderStart = borderStart;
        }

        public int getBorderEnd() {
            return this.borderEnd;
        }

        public void setBorderEnd(int borderEnd) {
            this.borderEnd = borderEnd;
        }
    }
}
