// Stand-in for Minecraft's client (net.minecraft.client.gui.components), not served by any registry: the chat: keeps every message and draws the recent ones above the hotbar.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatComponent.class);
    /** How long (ticks) a message stays on the HUD. */
    private static final int SHOWN_TICKS = 200;
    private static final int WIDTH = 320;

    private final Minecraft minecraft;
    private final List<Message> messages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component message) {
        int now = this.minecraft.gui == null ? 0 : this.minecraft.gui.getGuiTicks();
        this.messages.add(new Message(now, message));
        LOGGER.info("[CHAT] {}", message.getString().replace("\r", "\\r").replace("\n", "\\n"));
    }

    public void clearMessages(boolean clearSentMsgHistory) {
        this.messages.clear();
    }

    /** Every message since the last clear, oldest first. */
    public List<Component> getMessages() {
        List<Component> out = new ArrayList<>();
        for (Message m : this.messages) {
            out.add(m.content());
        }
        return out;
    }

    /** The messages of the last 200 ticks, newest at the bottom, each line on a dark band, fading at the end. */
    public void render(GuiGraphics g, int tickCount) {
        int width = Math.min(WIDTH, g.guiWidth() - 8);
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<Integer> alphas = new ArrayList<>();
        for (Message m : this.messages) {
            int age = tickCount - m.addedTime();
            if (age >= SHOWN_TICKS) {
                continue;
            }
            double left = (SHOWN_TICKS - age) / 20.0;
            int alpha = (int) (255 * Math.max(0, Math.min(1, left)));
            for (FormattedCharSequence line : this.minecraft.font.split(m.content(), width - 4)) {
                lines.add(line);
                alphas.add(alpha);
            }
        }
        int y = g.guiHeight() - 48;
        int max = Math.min(lines.size(), 10);
        for (int i = lines.size() - 1; i >= lines.size() - max; i--) {
            int alpha = alphas.get(i);
            if (alpha <= 3) {
                y -= 9;
                continue;
            }
            g.fill(0, y - 9, width + 4, y, (alpha / 2) << 24);
            g.drawString(this.minecraft.font, lines.get(i), 2, y - 8, alpha << 24 | 0xFFFFFF, true);
            y -= 9;
        }
    }

    private record Message(int addedTime, Component content) {
    }
}
