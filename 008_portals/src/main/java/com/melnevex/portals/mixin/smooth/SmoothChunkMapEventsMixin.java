/*
 * Copies every entity packet that a ChunkMap broadcasts to RemoteChunkDeltaBridge, in addition to
 * the normal delivery. Each of the three broadcast entry points is hooked at HEAD without
 * cancelling, so vanilla sending still follows. The bridge gets the map's level, the entity and
 * the packet, plus the player filter when the call has one.
 */
package com.melnevex.portals.mixin.smooth;

import com.melnevex.portals.stream.RemoteChunkDeltaBridge;

import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands every entity packet sent to a level's tracking players to
 * {@link RemoteChunkDeltaBridge} as well.
 */
@Mixin(ChunkMap.class)
abstract class SmoothChunkMapEventsMixin {

    @Shadow @Final private ServerLevel level;

    /**
     * The unfiltered variants pass a null filter to the bridge.
     */
    @Inject(method = "sendToTrackingPlayers(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"))
    private void melnevex$relayToPortalWatchers(Entity entity, Packet<? super ClientGamePacketListener> packet, CallbackInfo callback) {
        RemoteChunkDeltaBridge.entity(level, entity, packet, null);
    }

    /**
     * The bridge gets the same arguments as the tracking-only variant. Whether the entity itself
     * also receives the packet is not passed on.
     */
    @Inject(method = "sendToTrackingPlayersAndSelf(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"))
    private void melnevex$relayToPortalWatchersAndSelf(Entity entity, Packet<? super ClientGamePacketListener> packet, CallbackInfo callback) {
        RemoteChunkDeltaBridge.entity(level, entity, packet, null);
    }

    /**
     * The caller's player predicate is forwarded unchanged, so the bridge sees the same filter the
     * vanilla broadcast applies.
     */
    @Inject(method = "sendToTrackingPlayersFiltered(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/network/protocol/Packet;Ljava/util/function/Predicate;)V", at = @At("HEAD"))
    private void melnevex$relayToFilteredPortalWatchers(Entity entity, Packet<? super ClientGamePacketListener> packet, Predicate<ServerPlayer> filter, CallbackInfo callback) {
        RemoteChunkDeltaBridge.entity(level, entity, packet, filter);
    }
}
