/*
 * Attaches a WrapTile to each ChunkMap built over a wrapped generator. Once a tile is attached,
 * chunk keys are remapped into it, chunk queuing for players is split between real chunks and
 * aliases, and the viewer list covers every alias. The tile is learned partway through the
 * constructor and kept in PlanetWrap.CONSTRUCTING until the end, so WrapChunkTrackerMixin
 * instances built in between can read it. With no tile, every hook here falls through to vanilla.
 */
package com.melnevex.portals.mixin.wrap;

import com.google.common.collect.ImmutableList;
import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapChunkSender;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;
import com.mojang.datafixers.DataFixer;

import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.PlayerMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.entity.ChunkStatusUpdateListener;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// chunk tracking in a wrapped level: chunk lookups map their key into the tile first, chunks outside the tile are queued
// per alias on the player's sender, onChunkReadyToSend queues every alias in each player's view, and getPlayers returns
// every player tracking any alias of the chunk.
@Mixin(ChunkMap.class)
public abstract class WrapChunkMapMixin implements Wrapped {
    @Shadow @Final ServerLevel level;
    @Shadow @Final private PlayerMap playerMap;
    @Shadow @Nullable public abstract LevelChunk getChunkToSend(long pos);
    /**
     * Shadow of vanilla's static per-player queue step, which is called only for the real chunk
     * position.
     */
    @Shadow private static void markChunkPendingToSend(ServerPlayer player, LevelChunk chunk) { throw new AssertionError(); }

    /**
     * Stays null for levels whose generator has no wrap tile; each hook tests it first.
     */
    @Unique private @Nullable WrapTile melnevex$tile;

    @Override public @Nullable WrapTile melnevex$wrap() { return this.melnevex$tile; }
    @Override public void melnevex$setWrap(@Nullable WrapTile tile) { this.melnevex$tile = tile; }

    // the tile is published through CONSTRUCTING so the trackers built inside this constructor can pick it up
    @Inject(method = "<init>", at = @At(value = "NEW", target = "net/minecraft/server/level/ChunkMap$DistanceManager"))
    private void melnevex$learnTile(ServerLevel level, LevelStorageSource.LevelStorageAccess levelStorage, DataFixer dataFixer,
                                    StructureTemplateManager structureManager, Executor executor, BlockableEventLoop<Runnable> mainThreadExecutor,
                                    LightChunkGetter chunkGetter, ChunkGenerator generator, ChunkStatusUpdateListener chunkStatusListener,
                                    TicketStorage ticketStorage, int serverViewDistance, boolean syncWrites,
                                    CallbackInfo ci) {
        // The tile is set before the distance manager is built, so the trackers it constructs can
        // see it.
        this.melnevex$tile = PlanetWrap.tileOf(generator);
        PlanetWrap.CONSTRUCTING.set(this.melnevex$tile);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void melnevex$doneBuilding(CallbackInfo ci) {
        // It is cleared once construction ends, so trackers built later for other levels do not
        // pick up this tile.
        PlanetWrap.CONSTRUCTING.remove();
    }

    /**
     * The three lookups fold their key into the tile before vanilla runs, so an alias key resolves
     * to the held chunk.
     */
    @ModifyVariable(method = "getUpdatingChunkIfPresent", at = @At("HEAD"), argsOnly = true)
    private long melnevex$updating(long key) { return this.melnevex$tile == null ? key : this.melnevex$tile.chunk(key); }

    @ModifyVariable(method = "getVisibleChunkIfPresent", at = @At("HEAD"), argsOnly = true)
    private long melnevex$visible(long key) { return this.melnevex$tile == null ? key : this.melnevex$tile.chunk(key); }

    @ModifyVariable(method = "acquireGeneration", at = @At("HEAD"), argsOnly = true)
    private long melnevex$generation(long key) { return this.melnevex$tile == null ? key : this.melnevex$tile.chunk(key); }

    @Inject(method = "markChunkPendingToSend(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/level/ChunkPos;)V",
            at = @At("HEAD"), cancellable = true)
    private void melnevex$queueAlias(ServerPlayer player, ChunkPos pos, CallbackInfo ci) {
        // Real positions inside the tile, or maps with no tile, go through vanilla queuing.
        if (this.melnevex$tile == null || this.melnevex$tile.holdsChunk(pos.x(), pos.z())) {
            return;
        }
        ci.cancel();
        // If no chunk is ready yet, nothing is queued here; melnevex$readyEverywhere queues the
        // alias later, once the chunk is ready.
        if (this.getChunkToSend(pos.pack()) != null) {
            ((WrapChunkSender) player.connection.chunkSender).melnevex$queue(pos.pack());
        }
    }

    @Inject(method = "onChunkReadyToSend", at = @At("HEAD"), cancellable = true)
    private void melnevex$readyEverywhere(ChunkHolder chunkHolder, LevelChunk chunk,
                                          CallbackInfo ci) {
        WrapTile tile = this.melnevex$tile;
        if (tile == null) {
            return;
        }
        ci.cancel();
        ChunkPos pos = chunk.getPos();
        // Only the chunk's own key goes through vanilla queuing; every other alias goes to the
        // sender's alias queue.
        long own = pos.pack();
        for (ServerPlayer player : this.playerMap.getAllPlayers()) {
            PlanetWrap.aliasesInView(tile, player, pos.x(), pos.z(), key -> {
                if (key == own) {
                    markChunkPendingToSend(player, chunk);
                } else {
                    ((WrapChunkSender) player.connection.chunkSender).melnevex$queue(key);
                }
            });
        }
        // The vanilla body was cancelled, so its two follow-up calls are repeated here after
        // queuing.
        this.level.getChunkSource().onChunkReadyToSend(chunkHolder);
        this.level.debugSynchronizers().registerChunk(chunk);
    }

    @Inject(method = "getPlayers", at = @At("HEAD"), cancellable = true)
    private void melnevex$viewers(ChunkPos pos, boolean borderOnly,
                                  CallbackInfoReturnable<List<ServerPlayer>> cir) {
        WrapTile tile = this.melnevex$tile;
        if (tile == null) {
            return;
        }
        // A new list is built on each call from every player for whom PlanetWrap.tracksAny reports
        // any alias of the chunk.
        ImmutableList.Builder<ServerPlayer> builder = ImmutableList.builder();
        for (ServerPlayer player : this.playerMap.getAllPlayers()) {
            if (PlanetWrap.tracksAny(tile, player, pos.x(), pos.z())) {
                builder.add(player);
            }
        }
        cir.setReturnValue(builder.build());
    }
}
