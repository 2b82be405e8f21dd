package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.server.level.DistanceManager;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ticking-range and player-proximity checks take a chunk key; in a wrapped level that key is first
 * translated through the tile so the check is made against the tile's own chunk.
 */
@Mixin(DistanceManager.class)
public abstract class WrapDistanceManagerMixin implements Wrapped {
    /**
     * Null means this manager belongs to an unwrapped level and every check passes its key through
     * unchanged.
     */
    @Unique
    private @Nullable WrapTile melnevex$tile;

    @Override
    public @Nullable WrapTile melnevex$wrap() {
        return melnevex$tile;
    }

    @Override
    public void melnevex$setWrap(final @Nullable WrapTile tile) {
        this.melnevex$tile = tile;
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void melnevex$learnTile(final CallbackInfo callbackInfo) {
        // The tile is read from a thread-local-style holder filled while the wrapped level is
        // being built; a manager built outside that window keeps null and behaves as vanilla.
        this.melnevex$tile = PlanetWrap.CONSTRUCTING.get();
    }

    /** Entity / block ticking closeness is measured against the tile's chunk. */
    @ModifyVariable(method = "inEntityTickingRange", at = @At("HEAD"), argsOnly = true)
    private long melnevex$entityTicking(final long value) {
        // Only the chunk key is translated; the range test itself still runs in vanilla code
        // against the translated key.
        return this.melnevex$tile == null ? value : this.melnevex$tile.chunk(value);
    }

    @ModifyVariable(method = "inBlockTickingRange", at = @At("HEAD"), argsOnly = true)
    private long melnevex$blockTicking(final long value) {
        return this.melnevex$tile == null ? value : this.melnevex$tile.chunk(value);
    }

    /**
     * Player proximity must use the same translation as the ticking checks, or a chunk could tick
     * with no player counted near it.
     */
    @ModifyVariable(method = "hasPlayersNearby", at = @At("HEAD"), argsOnly = true)
    private long melnevex$playersNearby(final long value) {
        return this.melnevex$tile == null ? value : this.melnevex$tile.chunk(value);
    }
}
