package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.net.Nic;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Something the {@link KernelRegistry} runs on its shared clock, whether or not its block is
 * loaded. While unloaded it may sleep, and is brought level with leaps or steps when it wakes.
 */
public abstract class Hosted {

    /** A wake time meaning "until woken". Kept well below {@code Long.MAX_VALUE}. */
    static final long FOREVER = Long.MAX_VALUE / 4;

    // ---- identity ----------------------------------------------------------

    /** The registry this belongs to, once it has one. */
    @Nullable KernelRegistry registry;

    /** Dimension and position, as built by {@link #keyOf}. */
    String key = "";

    /** Where its box is. */
    @Nullable ResourceKey<Level> dimension;
    BlockPos pos = BlockPos.ZERO;
    Direction facing = Direction.NORTH;

    long incarnation;

    /** The registry tick stored with its stamp; -1 if unknown. */
    long savedAt = -1L;

    boolean fromDisk;

    // ---- while its box is loaded, this is what remains of it ---------------

    /** The box, while it is loaded. Null otherwise. */
    @Nullable BlockEntity view;

    // ---- time --------------------------------------------------------------

    /** Last tick of the shared clock that it was brought up to. */
    long applied;

    /** The slot of the pass being run, so {@link #settle} knows where to stop. */
    long slot;

    /** The slot at which a sleeping thing next steps. */
    long wakeAt;

    /** Set by {@link #wake}: take the next pass, whatever {@code wakeAt} says. */
    boolean woken;

    /** Ticks that were paid for by a leap rather than a step. */
    long skipped;

    /** Ticks that were actually run. Together with {@link #skipped} this shows what sleeping saved. */
    long stepped;

    private boolean stepping;

    // ---- what each kind knows ---------------------------------------------

    /** The kind name, saved as {@code Kind}. */
    abstract String kind();

    /** Advance one tick. */
    abstract void step();

    /**
     * How long this may sleep before acting, reckoned from the tick {@link #step} has just run.
     * {@link #FOREVER} means until woken. Called once the current step has finished, so it sees
     * anything the step changed.
     */
    abstract long idleSpan();

    /**
     * Advance up to {@code ticks} at once and return how many were covered. 0 declines, and one
     * tick is stepped instead.
     */
    abstract long skip(long ticks);

    abstract void save(ValueOutput out, boolean full);

    abstract void load(ValueInput in, boolean full);

    /** The short form, without where it is; see {@link #saveStamp}. */
    public final void save(ValueOutput out) { save(out, false); }

    public final void load(ValueInput in) { load(in, false); }

    /** Hook for when it joins a registry; nothing by default. */
    void joined() {}

    /** A block entity now shows it. */
    abstract void attachView(BlockEntity be);

    /** The box lets go: unloading, or gone. The record stays; the view does not. */
    abstract void detachView();

    /** Its block was broken for good. */
    abstract void destroy();

    /** Its network cards. */
    abstract List<Nic> cards();

    /** The kernels it runs; empty for kinds that have none. */
    abstract List<Kernel> kernels();

    // ---- what survives no block ------------------------------------------

    public String key() { return key; }

    public BlockPos pos() { return pos; }

    public @Nullable ResourceKey<Level> dimension() { return dimension; }

    /**
     * With no registry, being shown is enough; inside a registry, the box must also be in a loaded
     * server chunk.
     */
    public boolean loaded() { return registry == null ? view != null : level() != null; }

    /** No block entity is showing it. */
    public boolean detached() { return view == null; }

    /** Where it is, once its box is. Null while that chunk is elsewhere. */
    public @Nullable ServerLevel level() {
        if (view == null || view.isRemoved()) return null;
        // A view whose chunk has been unloaded but not yet removed counts as unloaded.
        return view.getLevel() instanceof ServerLevel s && s.isLoaded(view.getBlockPos()) ? s : null;
    }

    /** Mark the box dirty, if it is loaded. */
    void touch() { if (loaded()) view.setChanged(); }

    public static String keyOf(ResourceKey<Level> dimension, BlockPos pos) {
        // The id is the dimension plus the packed position, such as "minecraft:overworld@"
        // followed by the long from BlockPos.asLong.
        return dimension.identifier() + "@" + pos.asLong();
    }

    void place(ResourceKey<Level> dimension, BlockPos pos, Direction facing) {
        this.dimension = dimension;
        // Stored immutable, so a mutable position passed in cannot move it later.
        this.pos = pos.immutable();
        this.facing = facing;
        this.key = keyOf(dimension, pos);
    }

    // ---- the shared passes -------------------------------------------------

    /**
     * Run the slot the shared clock is on.
     *
     * <p>With {@code sleep} on and its box not loaded, this only steps when {@link #woken} or
     * once {@code wakeAt} is reached. Either way it is first brought level to the slot before.</p>
     */
    final void pass(long slot) {
        this.slot = slot;
        // with sleep off everything steps every slot
        boolean watching = loaded() || registry == null || !registry.sleep;
        // A sleeper that is not due leaves applied behind; catchUp or settle pays the gap later.
        if (!watching && !woken && slot < wakeAt) return;
        stepping = true;
        try {
            // It is brought up to the slot before, so the step below is the one for this slot
            // itself.
            catchUp(slot - 1);
            // Cleared only after catch-up, since catch-up may call settle-free steps that should
            // not consume the wake.
            woken = false;

            step();
            stepped++;
            applied = slot;
        } finally {
            stepping = false;
        }
        // a watched thing steps every slot; otherwise it sleeps for its idle span
        long span = watching ? 1 : Math.max(1, idleSpan());
        // a forever is written forever: a span large enough to wrap would wake at once
        this.wakeAt = span >= FOREVER ? FOREVER : slot + span;
    }

    /** Bring it level to tick {@code t}, leaping with {@link #skip} where it can and stepping
     *  where it cannot. */
    final void catchUp(long t) {
        while (applied < t) {
            long n = skip(t - applied);
            if (n > 0) {
                skipped += n;
                applied += n;
            } else {
                step();
                stepped++;
                applied++;
            }
        }
    }

    /**
     * Bring it level before something observes it, so sleep never changes an answer.
     *
     * <p>{@code stepping} stops this running inside a pass, whose slot is still being run.</p>
     */
    public final void settle() {
        // Inside a pass, catching up to the slot would run the slot's step twice.
        if (!stepping) catchUp(slot);
    }

    /**
     * Whether it may be pooled: not loaded, due a step (woken or past {@code wakeAt}), of a
     * poolable kind, with every kernel's devices settled and no cards.
     */
    boolean poolable(long slot) {
        // Loaded things and those not yet due are never pooled.
        if (loaded() || (!woken && slot < wakeAt) || !kindPoolable()) return false;
        for (Kernel k : kernels()) if (!k.devicesSettled()) return false;
        return cards().isEmpty();
    }

    /** May this kind be pooled at all. */
    boolean kindPoolable() { return false; }

    /** How many ticks were leapt over. */
    public long skippedTicks() { return skipped; }

    /** How much was actually run. */
    public long steppedTicks() { return stepped; }

    /** Bring it level and make it take the next pass. */
    public final void wake() {
        settle();
        woken = true;
    }

    /** Step one tick on its own, outside the shared pass, and move its clock with it. */
    public final void tickAlone() {
        step();
        // Slot follows applied, so a later settle does not step this tick again.
        applied++;
        slot = applied;
    }

    // ---- the record a hosted thing writes about itself --------------------

    /** What it is and where it is. */
    void saveWhere(ValueOutput out) {
        out.putString("Kind", kind());
        out.putString("Key", key);
        // An empty dimension reads back as null in loadWhere.
        out.putString("Dimension", dimension == null ? "" : dimension.identifier().toString());
        out.putLong("Pos", pos.asLong());
        out.putInt("Facing", facing.get3DDataValue());
    }

    void loadWhere(ValueInput in) {
        key = in.getStringOr("Key", "");
        String dim = in.getStringOr("Dimension", "");
        Identifier id = dim.isEmpty() ? null : Identifier.tryParse(dim);
        dimension = id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
        pos = BlockPos.of(in.getLongOr("Pos", 0L));
        // With no saved facing it falls back to north.
        facing = Direction.from3DDataValue(in.getIntOr("Facing", Direction.NORTH.get3DDataValue()));
    }

    /** The stamp: its incarnation and the registry tick it was written at. */
    void saveStamp(ValueOutput out) {
        out.putLong("HostIncarnation", incarnation);
        // written against the registry's own clock
        out.putLong("HostAt", registry != null ? registry.ticks() : -1L);
    }

    void loadStamp(ValueInput in) {
        incarnation = in.getLongOr("HostIncarnation", 0L);
        savedAt = in.getLongOr("HostAt", -1L);
    }
}
