package com.melnevex.core.perf;

import java.util.concurrent.atomic.LongAdder;

/**
 * Dormant counters for chunk-batch sending on the server and the client's receive-side cost.
 *
 * <p>The server side records send calls, batches, chunks and send time, plus the per-chunk time estimate and
 * desired chunks per tick reported with each acknowledged batch. The client side records chunk installs,
 * replacing installs, light applies and light frames.
 */
public final class ChunkFlowMeter {

    private ChunkFlowMeter() {
    }

    public record Snapshot(long sendCalls,
            long sendBatches,
            long chunksSent,
            long sendNanos,
            long installs,
            long installNanos,
            long replaceNanos,
            long lightApplies,
            long lightApplyNanos,
            long lightEnableNanos,
            long pollNanos,
            long clientLightNanos,
            long batchesAcked,
            long batchChunks,
            double nanosPerChunkEstimate,
            double desiredChunksPerTick) {
        /**
         * Only the counters are differenced; the two estimates are kept from this snapshot because
         * they are latest values, not running totals.
         */
        public Snapshot minus(Snapshot earlier) {
            return new Snapshot(sendCalls - earlier.sendCalls, sendBatches - earlier.sendBatches, chunksSent - earlier.chunksSent,
                    sendNanos - earlier.sendNanos, installs - earlier.installs, installNanos - earlier.installNanos,
                    replaceNanos - earlier.replaceNanos, lightApplies - earlier.lightApplies,
                    lightApplyNanos - earlier.lightApplyNanos, lightEnableNanos - earlier.lightEnableNanos,
                    pollNanos - earlier.pollNanos, clientLightNanos - earlier.clientLightNanos,
                    batchesAcked - earlier.batchesAcked, batchChunks - earlier.batchChunks, nanosPerChunkEstimate, desiredChunksPerTick);
        }

        /** Client-thread time of this delta: chunk installs, polling and client light work. */
        public long clientNanos() {
            // Replace and light-enable time are left out, and light-apply time is counted only
            // through the light work of light frames.
            return installNanos + pollNanos + clientLightNanos;
        }
    }

    private static final LongAdder SEND_CALLS = new LongAdder();
    private static final LongAdder SEND_BATCHES = new LongAdder();
    private static final LongAdder CHUNKS_SENT = new LongAdder();
    private static final LongAdder SEND_NANOS = new LongAdder();
    private static final LongAdder INSTALLS = new LongAdder();
    private static final LongAdder INSTALL_NANOS = new LongAdder();
    private static final LongAdder REPLACE_NANOS = new LongAdder();
    private static final LongAdder LIGHT_APPLIES = new LongAdder();
    private static final LongAdder LIGHT_APPLY_NANOS = new LongAdder();
    private static final LongAdder LIGHT_ENABLE_NANOS = new LongAdder();
    private static final LongAdder POLL_NANOS = new LongAdder();
    private static final LongAdder CLIENT_LIGHT_NANOS = new LongAdder();
    private static final LongAdder BATCHES_ACKED = new LongAdder();
    private static final LongAdder BATCH_CHUNKS = new LongAdder();
    /**
     * NaN until the first acknowledged batch, so an early snapshot shows empty CSV cells rather
     * than a zero estimate.
     */
    private static volatile double nanosPerChunkEstimate = Double.NaN;
    private static volatile double desiredChunksPerTick = Double.NaN;

    public static Snapshot snapshot() {
        // Each counter is summed on its own while other threads may still be adding, so the fields
        // need not come from one single instant.
        return new Snapshot(SEND_CALLS.sum(), SEND_BATCHES.sum(), CHUNKS_SENT.sum(), SEND_NANOS.sum(),
                INSTALLS.sum(), INSTALL_NANOS.sum(), REPLACE_NANOS.sum(), LIGHT_APPLIES.sum(),
                LIGHT_APPLY_NANOS.sum(), LIGHT_ENABLE_NANOS.sum(), POLL_NANOS.sum(), CLIENT_LIGHT_NANOS.sum(),
                BATCHES_ACKED.sum(), BATCH_CHUNKS.sum(), nanosPerChunkEstimate, desiredChunksPerTick);
    }

    /** Server: one send call - {@code batches} batches carrying {@code chunks} chunks; empty calls are skipped. */
    public static void sent(int batches, int chunks, long runNanos) {
        // Skipped only when both counts are zero or less; a call with batches but no chunks is
        // still counted.
        if (chunks <= 0 && batches <= 0) return;
        SEND_CALLS.increment();
        SEND_BATCHES.add(batches);
        CHUNKS_SENT.add(chunks);
        SEND_NANOS.add(runNanos);
    }

    /** Client: one chunk install. */
    public static void installed(long runNanos) {
        INSTALLS.increment();
        INSTALL_NANOS.add(runNanos);
    }

    /** Client: a replacing install. */
    public static void replaced(long runNanos) {
        // Adds time but no count, since installed counts every install including replacing ones.
        REPLACE_NANOS.add(runNanos);
    }

    /** Client: one light apply. */
    public static void lightApplied(long runNanos) {
        LIGHT_APPLIES.increment();
        LIGHT_APPLY_NANOS.add(runNanos);
    }

    /** Client: the light engine enabling. */
    public static void lightEnabled(long runNanos) {
        LIGHT_ENABLE_NANOS.add(runNanos);
    }

    /** Client light frame: {@code pollNanos} of polling, {@code runNanos} of light work. */
    public static void lightFrame(long pollNanos, long runNanos) {
        POLL_NANOS.add(pollNanos);
        CLIENT_LIGHT_NANOS.add(runNanos);
    }

    /** Server: an acknowledged batch, with the estimates it led to. */
    public static void batchAcknowledged(int chunks, double nanosPerChunk, double chunksPerTick) {
        BATCHES_ACKED.increment();
        BATCH_CHUNKS.add(chunks);
        // Plain volatile writes: the last acknowledged batch wins, and the two values may briefly
        // come from different batches to a reader.
        nanosPerChunkEstimate = nanosPerChunk;
        desiredChunksPerTick = chunksPerTick;
    }
}
