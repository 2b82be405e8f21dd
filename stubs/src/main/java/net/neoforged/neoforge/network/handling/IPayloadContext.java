// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: only what this project calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** Where a payload came from: the sending (or receiving) player; work runs at once. */
public interface IPayloadContext {
    Player player();

    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    static IPayloadContext of(Player player) {
        return () -> player;
    }
}
