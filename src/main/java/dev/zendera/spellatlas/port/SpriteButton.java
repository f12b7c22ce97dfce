package dev.zendera.spellatlas.port;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;

/** A button drawn with a sprite from {@link Sprites.WidgetSprites} chosen by its active and hovered state. */
public class SpriteButton extends Button {
    private final Sprites.WidgetSprites sprites;

    public SpriteButton(int x, int y, int width, int height, Sprites.WidgetSprites sprites, OnPress onPress) {
        // The label is empty, so the sprite is the button's only visual.
        super(x, y, width, height, CommonComponents.f_237098_, onPress, f_252438_);
        this.sprites = sprites;
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The sprite is re-chosen every frame from the current state and drawn over the whole
        // button area. No label text is drawn.
        Sprites.blit(g, sprites.get(m_142518_(), m_198029_()), m_252754_(), m_252907_(), f_93618_, f_93619_);
    }
}
