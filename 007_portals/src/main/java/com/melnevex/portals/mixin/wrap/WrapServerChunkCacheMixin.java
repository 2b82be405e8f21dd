/*
 * Makes the server chunk cache answer for wrapped chunk coordinates. When the constructor
 * finishes, the tile is read from the chunk map and kept in one field, which the Wrapped methods
 * also read and replace. The chunk lookups, the ticking check and the ticket methods have their
 * position arguments replaced at method entry, so the unchanged method bodies run on the mapped
 * coordinates. While the field is null, every argument passes through as given.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Chunk lookups and tickets are redirected to the wrapped chunk coordinates.
 */
@Mixin(value = ServerChunkCache.class, priority = 1500)
public abstract class WrapServerChunkCacheMixin implements Wrapped {

    /**
     * Read once, when the constructor finishes, to obtain the tile.
     */
    @Shadow
    @Final
    public ChunkMap chunkMap;

    /**
     * Null means no remapping; otherwise every redirected argument goes through this tile.
     */
    @Unique
    @Nullable
    private WrapTile melnevex$tile;

    @Override
    @Nullable
    public WrapTile melnevex$wrap() {
        return melnevex$tile;
    }

    @Override
    public void melnevex$setWrap(@Nullable WrapTile tile) {
        melnevex$tile = tile;
    }

    /**
     * Runs at TAIL because chunkMap is only assigned inside the constructor; any earlier it would
     * still be null.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void melnevex$learnTile(CallbackInfo callback) {
        melnevex$tile = Wrapped.of(chunkMap);
    }

    /**
     * X and z are mapped separately, so each redirected method needs one handler per axis, picked
     * by int ordinal.
     */
    @Unique
    private int melnevex$x(int x) {
        return melnevex$tile == null ? x : melnevex$tile.chunkX(x);
    }

    @Unique
    private int melnevex$z(int z) {
        return melnevex$tile == null ? z : melnevex$tile.chunkZ(z);
    }

    @Unique
    private ChunkPos melnevex$pos(ChunkPos pos) {
        // Positions the tile already holds come back as the same instance with no allocation;
        // others get a new ChunkPos built from the mapped x and z.
        if (melnevex$tile == null || melnevex$tile.holdsChunk(pos.x(), pos.z())) {
            return pos;
        }
        return new ChunkPos(melnevex$tile.chunkX(pos.x()), melnevex$tile.chunkZ(pos.z()));
    }

    /**
     * The full descriptor picks the int-coordinate overload of getChunk; ordinal 0 is the first
     * int parameter (x) and ordinal 1 the second (z).
     */
    @ModifyVariable(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int melnevex$getChunkX(int x) {
        return melnevex$x(x);
    }

    @ModifyVariable(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int melnevex$getChunkZ(int z) {
        return melnevex$z(z);
    }

    @ModifyVariable(method = "getChunkNow", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int melnevex$getChunkNowX(int x) {
        return melnevex$x(x);
    }

    @ModifyVariable(method = "getChunkNow", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int melnevex$getChunkNowZ(int z) {
        return melnevex$z(z);
    }

    @ModifyVariable(method = "getChunkFuture", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int melnevex$getChunkFutureX(int x) {
        return melnevex$x(x);
    }

    @ModifyVariable(method = "getChunkFuture", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int melnevex$getChunkFutureZ(int z) {
        return melnevex$z(z);
    }

    @ModifyVariable(method = "hasChunk", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int melnevex$hasChunkX(int x) {
        return melnevex$x(x);
    }

    @ModifyVariable(method = "hasChunk", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int melnevex$hasChunkZ(int z) {
        return melnevex$z(z);
    }

    @ModifyVariable(method = "getChunkForLighting", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int melnevex$lightingX(int x) {
        return melnevex$x(x);
    }

    @ModifyVariable(method = "getChunkForLighting", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int melnevex$lightingZ(int z) {
        return melnevex$z(z);
    }

    /**
     * The chunk position arrives packed in a single long, so the tile maps the whole key at once;
     * with one long parameter no ordinal is needed.
     */
    @ModifyVariable(method = "isPositionTicking", at = @At("HEAD"), argsOnly = true)
    private long melnevex$ticking(long key) {
        return melnevex$tile == null ? key : melnevex$tile.chunk(key);
    }

    /**
     * Each ticket method takes one ChunkPos, so no ordinal is needed.
     */
    @ModifyVariable(method = "addTicket", at = @At("HEAD"), argsOnly = true)
    private ChunkPos melnevex$addTicket(ChunkPos pos) {
        return melnevex$pos(pos);
    }

    @ModifyVariable(method = "addTicketWithRadius", at = @At("HEAD"), argsOnly = true)
    private ChunkPos melnevex$addTicketWithRadius(ChunkPos pos) {
        return melnevex$pos(pos);
    }

    /**
     * Removal maps its position the same way as addition, so with the same tile a ticket added for
     * an outside position is removed from the same mapped position.
     */
    @ModifyVariable(method = "removeTicketWithRadius", at = @At("HEAD"), argsOnly = true)
    private ChunkPos melnevex$removeTicketWithRadius(ChunkPos pos) {
        return melnevex$pos(pos);
    }

    @ModifyVariable(method = "addTicketAndLoadWithRadius", at = @At("HEAD"), argsOnly = true)
    private ChunkPos melnevex$addTicketAndLoad(ChunkPos pos) {
        return melnevex$pos(pos);
    }

    @ModifyVariable(method = "updateChunkForced", at = @At("HEAD"), argsOnly = true)
    private ChunkPos melnevex$forced(ChunkPos pos) {
        return melnevex$pos(pos);
    }
}
