// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge.network.handling), not served by any registry: the context a payload handler runs in.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sending ServerPlayer; on the client the client's own player. */
    Player player();

    /** Runs the task on the main thread; there is only one thread here, so it runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
