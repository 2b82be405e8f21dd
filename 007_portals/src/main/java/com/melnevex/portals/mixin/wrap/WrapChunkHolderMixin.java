/*
 * Replaces the holder's per-chunk broadcast in a wrapped level. For each player, the packet is
 * sent once for every alias of this chunk that PlanetWrap.aliasesTracked reports, and each copy is
 * shifted by that alias's offset from the real position.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapPackets;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// per-chunk broadcast in a wrapped level: each player gets the packet once per tracked alias of the chunk, shifted by the
// alias's chunk offset (WrapPackets.shift).
@Mixin(ChunkHolder.class)
public abstract class WrapChunkHolderMixin {
    @Shadow @Final private LevelHeightAccessor levelHeightAccessor;

    @Inject(method = "broadcast", at = @At("HEAD"), cancellable = true)
    private void melnevex$everyAlias(List<ServerPlayer> players, Packet<?> packet, CallbackInfo ci) {
        // Levels without a tile keep vanilla's broadcast.
        WrapTile tile = Wrapped.of(this.levelHeightAccessor);
        if (tile == null) {
            return;
        }
        // The vanilla broadcast is cancelled so players do not also get the unshifted packet
        // through it.
        ci.cancel();
        ChunkPos pos = ((ChunkHolder) (Object) this).getPos();
        for (ServerPlayer player : players) {
            // The shift is alias minus own position; for a chunk at x 8 with an alias at x 40, dx
            // is 32 and dz is 0.
            PlanetWrap.aliasesTracked(tile, player, pos.x(), pos.z(), key -> player.connection.send(WrapPackets.shift(
                    packet, ChunkPos.getX(key) - pos.x(), ChunkPos.getZ(key) - pos.z())));
        }
    }
}
