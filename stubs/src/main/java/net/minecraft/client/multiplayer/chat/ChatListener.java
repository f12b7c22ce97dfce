// Stand-in for Minecraft's client (net.minecraft.client.multiplayer.chat), not served by any registry: takes the server's system messages: ClientChatReceivedEvent, then chat or action bar.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ChatListener {
    private final Minecraft minecraft;

    public ChatListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A system message from the server; overlay puts it above the hotbar. */
    public void handleSystemMessage(Component message, boolean overlay) {
        ClientChatReceivedEvent.System event = new ClientChatReceivedEvent.System(message);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return;
        }
        if (overlay) {
            this.minecraft.gui.setOverlayMessage(event.getMessage(), false);
        } else {
            this.minecraft.gui.getChat().addMessage(event.getMessage());
        }
    }
}
