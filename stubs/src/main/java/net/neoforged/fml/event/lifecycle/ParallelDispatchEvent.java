// Stand-in for NeoForge's mod loader FML (net.neoforged.fml.event.lifecycle), not served by any registry: a setup event with work for the main thread.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** A setup phase. Everything runs on one thread here, so enqueued work runs at once. */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
