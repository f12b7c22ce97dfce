// Stand-in for NeoForge's client events (net.neoforged.neoforge.client.event), not served by any registry: a chat message reaching the client; handlers may change or cancel it.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private Component message;

    protected ClientChatReceivedEvent(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return this.message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** A message from the server itself (command feedback, announcements). */
    public static class System extends ClientChatReceivedEvent {
        public System(Component message) {
            super(message);
        }
    }
}
