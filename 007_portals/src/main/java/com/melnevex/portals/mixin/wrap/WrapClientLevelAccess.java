package com.melnevex.portals.mixin.wrap;

import java.util.Deque;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Exposes the client level's pending light update queue.
@Mixin(ClientLevel.class)
public interface WrapClientLevelAccess {
    /**
     * Gives other code access to the client level's queue of pending light update tasks.
     */
    @Accessor("lightUpdateQueue") Deque<Runnable> melnevex$lightUpdateQueue();
}
