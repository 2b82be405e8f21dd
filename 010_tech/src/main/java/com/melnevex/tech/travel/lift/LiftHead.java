package com.melnevex.tech.travel.lift;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/** A block entity cars hang from: the lift pulley or the balance head. */
public interface LiftHead {

    /** Hang a new car of {@code kind}; null when hung, else why not. */
    @Nullable Component hang(ServerLevel level, LiftKind kind);
}
