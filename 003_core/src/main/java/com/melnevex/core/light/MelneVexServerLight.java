/*
 * Runs a server level's light work as batches on a consecutive executor, not on the threads that
 * call the light hooks. Each overridden hook records a kind byte, a packed position and an
 * optional payload in the queued buffer, and schedules a batch when none is flagged. A batch swaps
 * the queued and running buffers under the lock. It then applies the pre-propagation steps in
 * queue order, calls the engine's runLightUpdates once, and completes the futures of INITIALIZE,
 * LIGHT and WAIT tasks. Instances must come from create, so the wrap is visible through
 * MelneVexLight.constructingWrap while the base constructor runs.
 */
package com.melnevex.core.light;

import com.melnevex.core.perf.LightCpuMeter;
import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTaskDispatcher;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.Util;
import net.minecraft.util.thread.ConsecutiveExecutor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunkGetter;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Server light engine that queues every base-class hook as a task and runs the queued tasks in
 * batches on the executor: first the steps that must precede propagation, then one propagation run
 * of the Hard Hoof engine, then the completions that must follow it.
 */
public final class MelneVexServerLight extends ThreadedLevelLightEngine {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Set only while {@link #create} runs the constructor. */
    static final ThreadLocal<@Nullable LightWrap> CONSTRUCTING_WRAP = new ThreadLocal<>();

    /**
     * Task kinds stored in Tasks.kinds. The arg is a packed block position for CHECK, a packed
     * section position for the SECTION and QUEUE kinds, and a packed chunk position for the rest.
     * pre and post ignore any kind they do not name, for example WAIT in pre.
     */
    static final byte CHECK = 1;
    static final byte SECTION_EMPTY = 2;
    static final byte SECTION_FILLED = 3;
    static final byte ENABLE = 4;
    static final byte DISABLE = 5;
    static final byte PROPAGATE = 6;
    static final byte RETAIN = 7;
    static final byte RELEASE = 8;
    static final byte QUEUE_BLOCK = 9;
    static final byte QUEUE_SKY = 10;
    static final byte INITIALIZE = 11;
    static final byte LIGHT = 12;
    static final byte UNLOAD = 13;
    static final byte WAIT = 14;

    /** The payload of LIGHT / INITIALIZE steps: the future completes after the propagation run. */
    record ChunkStep(ChunkAccess chunk, boolean lighted, CompletableFuture<ChunkAccess> future) {
    }

    /**
     * Observer hook: sees the commands of a batch, in order, before they run.
     */
    interface BatchListener {
        /**
         * Only the first count entries are valid; the arrays may be longer. refs is nulled when
         * the batch finishes, so a listener must copy anything it wants to keep.
         */
        void batch(byte[] kinds, long[] args, Object[] refs, int count);

    }

    /**
     * Parallel-arrays task buffer: filled by callers, recycled after the batch has run.
     */
    private static final class Tasks {
        /**
         * The three arrays always have the same length; they start at 256 and double together.
         */
        byte[] kinds = new byte[256];
        long[] args = new long[256];
        Object[] refs = new Object[256];
        int size;

        void add(final byte kind, final long arg, final @Nullable Object ref) {
            // The buffer is full, so all three arrays double at once; the 257th add grows each to
            // 512.
            if (this.size == this.kinds.length) {
                final int grown = this.size * 2;
                this.kinds = Arrays.copyOf(this.kinds, grown);
                this.args = Arrays.copyOf(this.args, grown);
                this.refs = Arrays.copyOf(this.refs, grown);
            }
            this.kinds[this.size] = kind;
            this.args[this.size] = arg;
            this.refs[this.size] = ref;
            this.size++;
        }

        /**
         * Only refs is nulled, which drops the chunks, futures and data layers the batch held;
         * stale kinds and args are harmless because size bounds every read.
         */
        void clear() {
            Arrays.fill(this.refs, 0, this.size, null);
            this.size = 0;
        }
    }

    private final MelneVexLightEngine engine;
    private final ConsecutiveExecutor executor;
    /**
     * Null unless the melnevex.bench property is non-blank and the chunk source's level is a
     * ServerLevel; every use checks for null.
     */
    private final LightCpuMeter.@Nullable Engine meter;

    /** True while a batch is scheduled or running. */
    private final AtomicBoolean scheduled = new AtomicBoolean();
    /** Guards the handover of the task buffers between callers and a batch. */
    private final Object lock = new Object();

    /** The buffer new tasks go to; guarded by {@link #lock}. */
    private Tasks queued = new Tasks();
    /** The buffer the current batch runs from. */
    private Tasks running = new Tasks();
    /** Unsynchronized fast path for {@link #hasLightWork()} and the re-schedule check. */
    private volatile int pending;

    /** Observer hook - null in production. */
    volatile @Nullable BatchListener listener;
    /**
     * Counts batches for the stats log; only run touches it, and run executes on the executor.
     */
    private int statBatches;

    public static MelneVexServerLight create(
            final LightChunkGetter chunkSource,
            final ChunkMap chunkMap,
            final boolean hasSkyLight,
            final ConsecutiveExecutor executor,
            final ChunkTaskDispatcher dispatcher,
            final @Nullable LightWrap wrap
    ) {
        // The thread-local is set before the constructor so code run by the base constructor can
        // fetch the wrap; finally removes it even if construction throws.
        CONSTRUCTING_WRAP.set(wrap);
        try {
            return new MelneVexServerLight(chunkSource, chunkMap, hasSkyLight, executor, dispatcher);
        } finally {
            CONSTRUCTING_WRAP.remove();
        }
    }

    private MelneVexServerLight(
            final LightChunkGetter chunkSource,
            final ChunkMap chunkMap,
            final boolean hasSkyLight,
            final ConsecutiveExecutor executor,
            final ChunkTaskDispatcher dispatcher
    ) {
        super(chunkSource, chunkMap, hasSkyLight, executor, dispatcher);
        // engineOf yields null unless this object is a MelneVexLightHolder returning an engine,
        // and in that case construction fails with this message.
        this.engine = Objects.requireNonNull(MelneVexLight.engineOf(this),
                "Hard Hoof Light is off, but its scheduler was made");
        this.executor = executor;
        this.meter = System.getProperty("melnevex.bench", "").isBlank()
                || !(chunkSource.getLevel() instanceof ServerLevel serverLevel)
                ? null : LightCpuMeter.engine(serverLevel.dimension().identifier().toString());
    }

    public MelneVexLightEngine engine() {
        return this.engine;
    }

    /** Queues one task and schedules a batch if none is scheduled. */
    private void add(final byte kind, final long arg, final @Nullable Object ref) {
        synchronized (this.lock) {
            // pending mirrors the buffer size so hasLightWork and the reschedule check can read it
            // without the lock.
            this.queued.add(kind, arg, ref);
            this.pending = this.queued.size;
        }
        // The plain read skips the compare-and-set when a batch is already flagged;
        // tryScheduleUpdate does the atomic check.
        if (!this.scheduled.get()) {
            this.tryScheduleUpdate();
        }
    }

    @Override
    public void checkBlock(final BlockPos pos) {
        // LightWatch is told of the change when the task is queued, not when the batch runs.
        if (LightWatch.active() && this.levelHeightAccessor instanceof Level level) {
            LightWatch.blockChanged(level, pos);
        }
        this.add(CHECK, pos.asLong(), null);
    }

    // ---------- base-class hooks: each queues a task for the next batch ----------

    @Override
    protected void updateChunkStatus(final ChunkPos pos) {
        if (this.meter != null) {
            this.meter.unloadRequested();
        }
        // A chunk-status update becomes an UNLOAD task; the teardown itself happens in unload
        // during pre.
        this.add(UNLOAD, pos.pack(), null);
    }

    @Override
    public void updateSectionStatus(final SectionPos pos, final boolean sectionEmpty) {
        this.add(sectionEmpty ? SECTION_EMPTY : SECTION_FILLED, pos.asLong(), null);
    }

    @Override
    public void propagateLightSources(final ChunkPos pos) {
        this.add(PROPAGATE, pos.pack(), null);
    }

    @Override
    public void setLightEnabled(final ChunkPos pos, final boolean enable) {
        this.add(enable ? ENABLE : DISABLE, pos.pack(), null);
    }

    @Override
    public void queueSectionData(final LightLayer lightLayer, final SectionPos pos, final @Nullable DataLayer data) {
        this.add(lightLayer == LightLayer.BLOCK ? QUEUE_BLOCK : QUEUE_SKY, pos.asLong(), data);
    }

    @Override
    public void retainData(final ChunkPos pos, final boolean retain) {
        this.add(retain ? RETAIN : RELEASE, pos.pack(), null);
    }

    @Override
    public CompletableFuture<ChunkAccess> initializeLight(final ChunkAccess chunk, final boolean lighted) {
        if (this.meter != null) {
            this.meter.initializeRequested();
        }
        final CompletableFuture<ChunkAccess> future = new CompletableFuture<>();
        // The future completes in post, only after the propagation run of the batch that holds
        // this task.
        this.add(INITIALIZE, chunk.getPos().pack(), new ChunkStep(chunk, lighted, future));
        return future;
    }

    @Override
    public CompletableFuture<ChunkAccess> lightChunk(final ChunkAccess chunk, final boolean lighted) {
        if (this.meter != null) {
            this.meter.lightRequested();
        }
        // The chunk is marked incorrect at once; post sets it correct again after propagation,
        // just before the future completes.
        chunk.setLightCorrect(false);
        final CompletableFuture<ChunkAccess> future = new CompletableFuture<>();
        this.add(LIGHT, chunk.getPos().pack(), new ChunkStep(chunk, lighted, future));
        return future;
    }

    @Override
    public CompletableFuture<?> waitForPendingTasks(final int x, final int z) {
        final CompletableFuture<Void> future = new CompletableFuture<>();
        // WAIT has no pre step and completes in post. Batches run one after another on the
        // executor, so it completes after every task queued before it. x and z are packed but not
        // read.
        this.add(WAIT, net.minecraft.world.level.ChunkPos.pack(x, z), future);
        return future;
    }

    /** Batches run on the executor; this method must not be called directly. */
    @Override
    public int runLightUpdates() {
        throw Util
                .pauseInIde(new UnsupportedOperationException("Ran automatically on a different thread!"));
    }

    /** True while tasks are queued, a batch is scheduled, or the engine has work left. */
    @Override
    public boolean hasLightWork() {
        // The pending read and the flag read avoid the lock, and the engine is asked too, so work
        // left inside it still counts.
        return this.pending > 0 || this.scheduled.get() || this.engine.hasLightWork();
    }

    /** Schedules a batch if work remains and no batch is scheduled. */
    public void tryScheduleUpdate() {
        // The compare-and-set lets only one caller win, so at most one batch is scheduled at a
        // time.
        if ((this.pending > 0 || this.engine.hasLightWork()) && this.scheduled.compareAndSet(false, true)) {
            this.executor.schedule(this::runBatch);
        }
    }

    private void runBatch() {
        try {
            final Tasks batch;
            synchronized (this.lock) {
                // Swap the buffers: callers continue into the emptied one.
                batch = this.queued;
                // The running buffer was cleared after the previous batch, so callers now append
                // to an empty buffer while this batch reads the old one.
                this.queued = this.running;
                this.running = batch;
                // Reset together with the swap, so later adds count from zero again.
                this.pending = 0;
            }
            try {
                this.run(batch);
            } catch (final Throwable exception) {
                // Fail every waiter of the batch so none of them hangs.
                LOGGER.error("Hard Hoof Light batch of {} tasks failed", batch.size, exception);
                // Each ChunkStep future and each WAIT future in the batch fails with the same
                // exception before it is rethrown.
                for (int index = 0; index < batch.size; index++) {
                    if (batch.refs[index] instanceof ChunkStep step) {
                        step.future().completeExceptionally(exception);
                    } else if (batch.refs[index] instanceof CompletableFuture<?> waiter) {
                        waiter.completeExceptionally(exception);
                    }
                }
                throw exception;
            } finally {
                // Runs on success and on failure, so refs are released either way.
                batch.clear();
            }
        } finally {
            // Reset in finally, so a failed batch does not leave the flag set and block all later
            // scheduling.
            this.scheduled.set(false);
        }
        // Adds made while this batch ran saw the flag set and skipped scheduling; this catches
        // their tasks.
        if (this.pending > 0) {
            this.tryScheduleUpdate();
        }
    }

    private void run(final Tasks batch) {
        final BatchListener listener = this.listener;
        if (listener != null) {
            listener.batch(batch.kinds, batch.args, batch.refs, batch.size);
        }
        final LightCpuMeter.Engine meter = this.meter;
        if (meter != null) {
            meter.begin(batch.size);
        }
        // Steps that must precede propagation.
        final byte[] kinds = batch.kinds;
        final long[] args = batch.args;
        final Object[] refs = batch.refs;
        final int size = batch.size;
        // All pre steps run in queue order, so a section status change queued before a check is
        // applied before it.
        for (int index = 0; index < size; index++) {
            this.pre(kinds[index], args[index], refs[index]);
        }
        if (meter != null) {
            meter.propagating();
        }
        // One propagation run covers every task of the batch, whatever its size.
        this.engine.runLightUpdates();
        if (meter != null) {
            meter.propagated();
        }
        // Completions that follow propagation.
        for (int index = 0; index < size; index++) {
            this.post(kinds[index], refs[index]);
        }
        if (meter != null) {
            meter.end();
        }
        // With stats on, log the counters every 500 batches.
        if (LightSolver.STATS && ++this.statBatches % 500 == 0) {
            LOGGER.info("Hard Hoof Light stats after {} batches: increases block {} own / {} leak, sky {} own / {} leak; emitter cells in one-state sections {}, emitter sections mixed {}; emitter steps skipped {}",
                    this.statBatches,
                    LightSolver.OWN[0].sum(), LightSolver.LEAK[0].sum(),
                    LightSolver.OWN[1].sum(), LightSolver.LEAK[1].sum(),
                    EmitterScan.UNIFORM_CELLS.sum(), EmitterScan.MIXED_CELLS.sum(),
                    LightSolver.QUEUED_EMITTER_SKIPS.sum());
        }
    }

    /** Side effects that must precede propagate. */
    private void pre(final byte kind, final long arg, final @Nullable Object ref) {
        switch (kind) {
            case CHECK -> this.engine.checkBlock(BlockPos.of(arg));
            case SECTION_EMPTY -> this.engine.updateSectionStatus(SectionPos.of(arg), true);
            case SECTION_FILLED -> this.engine.updateSectionStatus(SectionPos.of(arg), false);
            case ENABLE -> this.engine.setLightEnabled(net.minecraft.world.level.ChunkPos.unpack(arg), true);
            case DISABLE -> this.engine.setLightEnabled(net.minecraft.world.level.ChunkPos.unpack(arg), false);
            case PROPAGATE -> this.engine.propagateLightSources(net.minecraft.world.level.ChunkPos.unpack(arg));
            case RETAIN -> this.engine.retainData(net.minecraft.world.level.ChunkPos.unpack(arg), true);
            case RELEASE -> this.engine.retainData(net.minecraft.world.level.ChunkPos.unpack(arg), false);
            case QUEUE_BLOCK -> this.engine.queueSectionData(LightLayer.BLOCK, SectionPos.of(arg), (DataLayer) ref);
            case QUEUE_SKY -> this.engine.queueSectionData(LightLayer.SKY, SectionPos.of(arg), (DataLayer) ref);
            // Marks only the filled sections here; enabling light and releasing retained data wait
            // until post.
            case INITIALIZE -> this.initializeSections(((ChunkStep) ref).chunk());
            case LIGHT -> {
                final ChunkStep step = (ChunkStep) ref;
                // A chunk not yet lighted has its sources propagated before the run; a lighted one
                // is completed without that.
                if (!step.lighted()) {
                    this.engine.propagateLightSources(step.chunk().getPos());
                }
            }
            case UNLOAD -> this.unload(net.minecraft.world.level.ChunkPos.unpack(arg));
            default -> {
            }
        }
    }

    /**
     * Completions that must follow propagate.
     */
    private void post(final byte kind, final @Nullable Object ref) {
        switch (kind) {
            case INITIALIZE -> {
                final ChunkStep step = (ChunkStep) ref;
                final ChunkPos pos = step.chunk().getPos();
                // Light is enabled according to the lighted flag and retention is released before
                // the future completes.
                this.engine.setLightEnabled(pos, step.lighted());
                this.engine.retainData(pos, false);
                step.future().complete(step.chunk());
            }
            case LIGHT -> {
                final ChunkStep step = (ChunkStep) ref;
                step.chunk().setLightCorrect(true);
                step.future().complete(step.chunk());
            }
            case WAIT -> ((CompletableFuture<?>) ref).complete(null);
            default -> {
            }
        }
    }

    /** Marks every non-empty section of the chunk as filled. */
    private void initializeSections(final ChunkAccess chunk) {
        final ChunkPos pos = chunk.getPos();
        final LevelChunkSection[] sections = chunk.getSections();
        // Reuses the scratch array and replaces it only when the chunk has more sections than it
        // holds.
        final int[] ys = this.sectionYs.length >= sections.length ? this.sectionYs
                : (this.sectionYs = new int[sections.length]);
        int count = 0;
        // Only the first count entries of ys are filled, with the section Y of each section that
        // holds more than air.
        for (int index = 0; index < chunk.getSectionsCount(); index++) {
            if (!sections[index].hasOnlyAir()) {
                ys[count++] = this.levelHeightAccessor.getSectionYFromSectionIndex(index);
            }
        }
        // All filled sections of the column are reported in one call, with count bounding the read
        // of ys.
        this.engine.updateSectionStatuses(pos.x(), pos.z(), ys, count, false);
    }

    /** Scratch for section Y lists, reused between tasks. */
    private int[] sectionYs = new int[0];

    private void unload(final ChunkPos pos) {
        // Retention is released and light disabled first. Then block and sky data are dropped for
        // each light section, from the minimum inclusive to the maximum exclusive.
        this.engine.retainData(pos, false);
        this.engine.setLightEnabled(pos, false);
        for (int y = this.getMinLightSection(); y < this.getMaxLightSection(); y++) {
            this.engine.queueSectionData(LightLayer.BLOCK, SectionPos.of(pos, y), null);
            this.engine.queueSectionData(LightLayer.SKY, SectionPos.of(pos, y), null);
        }

        // Mark every section of the column as empty in one call.
        final int count = this.levelHeightAccessor.getMaxSectionY() - this.levelHeightAccessor.getMinSectionY() + 1;
        final int[] ys = this.sectionYs.length >= count ? this.sectionYs : (this.sectionYs = new int[count]);
        for (int index = 0; index < count; index++) {
            ys[index] = this.levelHeightAccessor.getMinSectionY() + index;
        }
        this.engine.updateSectionStatuses(pos.x(), pos.z(), ys, count, true);
    }

}
