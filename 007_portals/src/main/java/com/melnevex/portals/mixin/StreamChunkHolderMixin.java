/*
 * At the head of the holder's change broadcast, rebuilds the light, block and block-entity packets
 * from the holder's pending change state and passes each one to RemoteChunkDeltaBridge, keyed by
 * the level and the packed chunk position. The shadowed fields are only read, never cleared, and
 * the injection never cancels, so vanilla's broadcast still runs on the same state. Light is
 * captured first, then each changed section, with that section's block-entity packets right after
 * its block packet.
 */
package com.melnevex.portals.mixin;

import com.melnevex.portals.stream.RemoteChunkDeltaBridge;

import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.util.BitSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Captures a chunk's pending deltas at the head of broadcastChanges(LevelChunk), before vanilla consumes them, and hands
// copies of the same packets to the remote delta bridge. Chunks nobody observes are skipped right away.
@Mixin(ChunkHolder.class)
public abstract class StreamChunkHolderMixin {
    @Shadow private boolean hasChangedSections;
    /**
     * Indexed by section index; each short is a section-relative position that relativeToBlockPos
     * turns back into a world BlockPos.
     */
    @Shadow private ShortSet[] changedBlocksPerSection;
    @Shadow private BitSet blockChangedLightSectionFilter;
    @Shadow private BitSet skyChangedLightSectionFilter;
    @Shadow private LevelLightEngine lightEngine;
    @Shadow private LevelHeightAccessor levelHeightAccessor;

    /**
     * HEAD is required so the pending sets are read before vanilla's body sends them.
     */
    @Inject(method = "broadcastChanges", at = @At("HEAD"))
    private void melnevex$captureRemoteChanges(LevelChunk chunk, CallbackInfo ci) {
        Level rawLevel = chunk.getLevel();
        // Client-side levels are ignored; the bridge is only given ServerLevel instances.
        if (!(rawLevel instanceof ServerLevel level)) {
            return;
        }
        // The same packed key goes with every capture call below, including those made from the
        // block-entity helper.
        long packed = chunk.getPos().pack();
        if (!RemoteChunkDeltaBridge.isObserved(level, packed)) {
            return; // nothing will pick it up
        }
        // A light packet is built when either bit set has any bit, and the sets are cloned so the
        // packet keeps its own copies rather than the live filters.
        if (!this.skyChangedLightSectionFilter.isEmpty() || !this.blockChangedLightSectionFilter.isEmpty()) {
            RemoteChunkDeltaBridge.capture(level, packed, new ClientboundLightUpdatePacket(chunk.getPos(), this.lightEngine,
                    (BitSet) this.skyChangedLightSectionFilter.clone(), (BitSet) this.blockChangedLightSectionFilter.clone()));
        }
        // This return comes after the light capture, so a light-only change is still captured.
        if (!this.hasChangedSections) {
            return;
        }
        for (int sectionIndex = 0; sectionIndex < this.changedBlocksPerSection.length; sectionIndex++) {
            ShortSet changed = this.changedBlocksPerSection[sectionIndex];
            if (changed == null || changed.isEmpty()) {
                continue;
            }
            // Index counts up from the lowest section; with a lowest section Y of -4, index 0
            // gives Y -4 and index 5 gives Y 1.
            int sectionY = this.levelHeightAccessor.getSectionYFromSectionIndex(sectionIndex);
            SectionPos sectionPos = SectionPos.of(chunk.getPos(), sectionY);
            if (changed.size() == 1) {
                // single change: a plain block update
                BlockPos pos = sectionPos.relativeToBlockPos(changed.iterator().nextShort());
                // The state is read from the level now, so the packet carries the current block,
                // not the state at change time.
                BlockState state = level.getBlockState(pos);
                RemoteChunkDeltaBridge.capture(level, packed, new ClientboundBlockUpdatePacket(pos, state));
                this.melnevex$captureBlockEntity(level, packed, pos, state);
            } else {
                // several changes: one section update built from a copy of the changed set and the live section
                LevelChunkSection section = chunk.getSection(sectionIndex);
                // The set is copied so that later edits to the live set cannot alter the captured
                // packet.
                ClientboundSectionBlocksUpdatePacket packet =
                        new ClientboundSectionBlocksUpdatePacket(sectionPos, new ShortOpenHashSet(changed), section);
                RemoteChunkDeltaBridge.capture(level, packed, packet);
                // block entities at the changed positions send their own update packets
                packet.runUpdates((pos, state) -> this.melnevex$captureBlockEntity(level, packed, pos, state));
            }
        }
    }

    // captures the block entity's update packet, if the block has one and it provides a packet
    private void melnevex$captureBlockEntity(ServerLevel level, long packed, BlockPos pos, BlockState state) {
        // Blocks without a block entity are skipped before the level lookup.
        if (!state.hasBlockEntity()) {
            return;
        }
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return;
        }
        // A null packet means the block entity has nothing to send, and nothing is captured.
        Packet<?> update = be.getUpdatePacket();
        if (update != null) {
            // The cast lets the packet match the bridge's clientbound parameter type.
            @SuppressWarnings("unchecked")
            Packet<? super ClientGamePacketListener> clientbound = (Packet<? super ClientGamePacketListener>) update;
            RemoteChunkDeltaBridge.capture(level, packed, clientbound);
        }
    }
}
