// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge.event.server), not served by any registry: the server has started and its data is loaded.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
