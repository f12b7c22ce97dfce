// Stand-in for Minecraft's client (net.minecraft.client.gui.screens), not served by any registry: the title screen shown before a world is open.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Paints only the text MINECRAFT; the game's title screen draws a logo image and buttons.
 */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatableWithFallback("narrator.screen.title", "Title Screen"));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(this.width / 2.0F, 30.0F, 0.0F);
        guiGraphics.pose().scale(3.0F, 3.0F, 3.0F);
        guiGraphics.drawCenteredString(this.font, "MINECRAFT", 0, 0, 0xFFFFFFFF);
        guiGraphics.pose().popPose();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
