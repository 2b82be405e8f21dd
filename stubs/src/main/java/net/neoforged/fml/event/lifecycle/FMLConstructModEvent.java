// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLConstructModEvent: only what this project calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLConstructModEvent extends Event implements IModBusEvent {
    private net.neoforged.fml.ModContainer container;
    public FMLConstructModEvent() { }
    public FMLConstructModEvent(net.neoforged.fml.ModContainer container) { this.container = container; }
    public net.neoforged.fml.ModContainer getContainer() { return container; }
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
