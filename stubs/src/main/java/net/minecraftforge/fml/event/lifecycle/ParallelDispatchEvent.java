// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent. Not the real class.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** Setup events; work "enqueued" for the main thread runs at once, since the stand-in loader has one thread. */
public class ParallelDispatchEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        try { work.run(); return CompletableFuture.completedFuture(null); } catch (RuntimeException e) { return CompletableFuture.failedFuture(e); }
    }
    public <T> CompletableFuture<T> enqueueWork(Supplier<T> work) {
        try { return CompletableFuture.completedFuture(work.get()); } catch (RuntimeException e) { return CompletableFuture.failedFuture(e); }
    }
}
