/*
 * Mirrors a BrickCache's light field on the GPU in three buffers: a brick pool, a hash index and a
 * small info block. upload reads and clears the cache's index-changed flag. It then writes either
 * only the cache's pending bricks or, when the pool is missing, too small or stale, every used
 * brick. After that it rewrites the index and info block as needed. bind hands the buffers to a
 * render pass and should follow a ready check. close frees everything so the next upload starts
 * over.
 */
package com.melnevex.core.client.light;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jspecify.annotations.Nullable;

/**
 * The GPU resources of one light field, and the upload from its {@link BrickCache}:
 * a pool of bricks, a hash index into it, and a small info block.
 */
final class DynamicLightGpu implements AutoCloseable {

    /**
     * bind sets buffers by these names, so they must match the uniforms
     * DynamicLightPipeline.LAYOUT declares.
     */
    static final String INFO = "HhDynLight";
    static final String INDEX = "HhDynIndex";
    static final String BRICKS = "HhDynBricks";

    /**
     * One std140 ivec4 plus one vec4, 16 bytes each.
     */
    private static final int INFO_BYTES = 32;
    private static final int TEXEL = 264;

    private @Nullable GpuBuffer pool;
    private @Nullable GpuBuffer index;
    private @Nullable GpuBuffer info;

    /**
     * Sizes of the current GPU buffers, compared with the cache each upload to decide on
     * reallocation; zero after close.
     */
    private int poolBricks;
    private int indexEntries;

    /**
     * Starts true so the first upload writes everything and ready stays false until it has.
     */
    private boolean stale = true;

    /** The fade last written to the info buffer. */
    private float strength = -1F;

    /**
     * Reused staging buffer for one brick; 5832 bytes is also the pool stride per slot.
     */
    private final ByteBuffer brickBytes =
        ByteBuffer.allocateDirect(5832).order(ByteOrder.nativeOrder());
    private ByteBuffer indexBytes =
        ByteBuffer.allocateDirect(512).order(ByteOrder.nativeOrder());

    private final ByteBuffer infoBytes =
        ByteBuffer.allocateDirect(INFO_BYTES).order(ByteOrder.nativeOrder());

    /**
     * Flush the field to the GPU. Only pending bricks are written when the pool
     * is current; otherwise the pool is (re)created if needed and every used
     * brick is written.
     */
    void upload(final BrickCache cache, final float fade) {
        final GpuDevice device = RenderSystem.getDevice();

        final CommandEncoder encoder = device.createCommandEncoder();

        // Taken first so the flag is cleared even when a full rewrite would force the index
        // anyway.
        boolean indexChanged = cache.takeIndexChanged();
        if (this.pool == null || this.poolBricks < cache.capacity() || this.stale) {

            // A stale pool that is big enough is reused; the pool grows but never shrinks.
            if (this.pool == null || this.poolBricks < cache.capacity()) {
                if (this.pool != null) {
                    this.pool.close();
                }

                this.poolBricks = cache.capacity();

                this.pool = device.createBuffer(
                    () -> "Hard Hoof dynamic light bricks",
                    TEXEL,
                    (long) this.poolBricks * 5832
                );
            }

            for (int slot = 0; slot < cache.used(); slot++) {
                this.writeBrick(encoder, slot, cache.mirror(slot));
            }

            // Every brick was rewritten, so the index and info block are rewritten too.
            indexChanged = true;
        }
        else {
            // Only the first uploadCount entries of this array are pending slots.
            final int[] uploads = cache.uploads();

            for (int count = 0; count < cache.uploadCount(); count++) {
                final int slot = uploads[count];
                this.writeBrick(encoder, slot, cache.mirror(slot));
            }
        }

        final BrickIndex table = cache.index();

        // For example, mask 255 gives 256 entries of four 16-bit values, 2048 bytes.
        final int entries = table.mask() + 1;
        // Reallocated whenever the entry count differs, whether larger or smaller.
        if (this.index == null || this.indexEntries != entries) {
            if (this.index != null) {
                this.index.close();
            }

            this.indexEntries = entries;

            this.index = device.createBuffer(
                () -> "Hard Hoof dynamic light index",
                TEXEL,
                (long) entries * 4 * 2
            );

            indexChanged = true;
        }

        if (indexChanged) {
            // Four 16-bit values per entry.
            final int bytes = entries * 4 * 2;

            // Grows on demand and never shrinks; the initial 512 bytes hold 64 entries.
            if (this.indexBytes.capacity() < bytes) {
                this.indexBytes = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
            }

            this.indexBytes.clear();
            // The short view writes from byte 0 without moving this buffer's position, so setting
            // the limit alone marks the span to upload.
            this.indexBytes.asShortBuffer().put(table.table(), 0, entries * 4);
            this.indexBytes.limit(bytes);

            encoder.writeToBuffer(this.index.slice(), this.indexBytes);
        }

        if (this.info == null) {
            this.info = device.createBuffer(
                () -> "Hard Hoof dynamic light info",
                136,
                INFO_BYTES
            );
        }

        // Mask and longest probe change only with the index, and fade changes per frame, so the
        // block is rewritten when either may differ.
        if (indexChanged || this.stale || fade != this.strength) {
            this.strength = fade;

            this.infoBytes.clear();

            Std140Builder.intoBuffer(this.infoBytes).putIVec4(table.mask(), table.longestProbe(), 0, 0).putVec4(fade, 0, 0, 0);

            // The builder advanced the position, so flip exposes exactly the written bytes.
            this.infoBytes.flip();
            encoder.writeToBuffer(this.info.slice(), this.infoBytes);
        }

        // Cleared last so ready turns true only after a complete upload.
        this.stale = false;
    }

    private void writeBrick(final CommandEncoder encoder, final int slot, final byte[] blocks) {
        this.brickBytes.clear();
        this.brickBytes.put(blocks, 0, 5832).flip();

        // The long cast keeps slot times 5832 from overflowing int for large slot numbers.
        encoder.writeToBuffer(this.pool.slice((long) slot * 5832, 5832), this.brickBytes);
    }

    /** Forces the next upload to rewrite every brick, the index and the info block. */
    void markStale() {
        this.stale = true;
    }

    /** Whether this field may bind, and so draw, at all. */
    boolean ready() {
        // Excludes stale fields, so a field marked stale or closed draws nothing until it is
        // uploaded again.
        return this.pool != null && this.index != null && this.info != null && !this.stale;
    }

    void bind(final RenderPass pass) {
        pass.setUniform(INFO, this.info);
        pass.setUniform(INDEX, this.index);
        pass.setUniform(BRICKS, this.pool);
    }

    @Override
    public void close() {
        if (this.pool != null) this.pool.close();
        if (this.index != null) this.index.close();
        if (this.info != null) this.info.close();

        this.pool = this.index = this.info = null;
        this.indexEntries = this.poolBricks = 0;
        this.stale = true;

        this.strength = -1F;
    }
}
