package com.melnevex.magic.school.witchery;

import com.melnevex.core.magic.Tuft;
import com.melnevex.core.time.LocalTime;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.Progression;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The brewing state of one kettle.
 *
 * <p>All of the brew lives here, server-side: the base, the herbs, the phase and the
 * steep. The block only changes its <em>liquid</em>, and the entity's data is mirrored to
 * clients through {@link #getUpdatePacket()}.
 *
 * <p>Once a second the kettle reads the Bloom, advances the steep while it is heated (and,
 * for night receipts, while it is night), and draws the Bloom once the brew is steeped. A
 * draw the Bloom cannot pay leaves the brew waiting and retried every second.
 */
public final class KettleBlockEntity extends BlockEntity {

    /** The steep of a brew that matches no receipt. */
    public static final int MURKY_STEEP = 20;
    /** Night is the local time of day in {@code [NIGHT_FROM, NIGHT_TO)}. */
    public static final int NIGHT_FROM = 12500;
    public static final int NIGHT_TO = 23500;

    /** Where the brew is in its life. */
    public enum Phase {
        /** Nothing in the pot. */
        EMPTY,
        /** Just the base; an herb would give it something to steep. */
        FILLED,
        /** Steeping - the steep advances only while heated (and at night, if asked). */
        STEEPING,
        /** Steeped, but the Bloom was short: retried every second. */
        WAITING,
        /** A finished brew, cups not yet all drawn. */
        READY,
        /** Steeped without matching a receipt; can be bottled once. */
        MURKY;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private static final String TAG_BASE = "base";
    private static final String TAG_HERBS = "herbs";
    private static final String TAG_PHASE = "phase";
    private static final String TAG_STEEPED = "steeped";
    private static final String TAG_CUPS = "cups";
    private static final String TAG_RECEIPT = "receipt";
    private static final String TAG_SEALED = "sealed";
    private static final String TAG_TASTED = "tasted";
    private static final String TAG_BLOOM = "bloom";
    private static final String TAG_BLOOM_CAP = "bloom_cap";
    private static final String TAG_WILT = "wilt";

    /** The base poured in; {@code null} while empty. */
    private Receipts.@Nullable Base base;
    /** The herbs steeping - at most three. */
    private final List<ItemStack> herbs = new ArrayList<>();
    private Phase phase = Phase.EMPTY;
    /** The steep so far, in seconds. */
    private int steeped = 0;
    /** Cups left in the brew. */
    private int cups;
    /** The settled receipt's id (empty until settled, and while murky). */
    private String receipt = "";
    /** The first cup of this brew has been paid for. */
    private boolean sealed;

    /** The virtue ids a murky brew tasted of, for the bottle's lore. */
    private final List<String> tasted = new ArrayList<>();
    /** The Bloom, as last read - synced to clients. */
    private int bloomStored;
    private int bloomCap;
    /** The Bloom's remaining wilt as last read, divided by 1200 - synced to clients. */
    private long wiltLeft;

    public KettleBlockEntity(BlockPos pos, BlockState state) {
        super(WitcheryContent.KETTLE_ENTITY.get(), pos, state);
    }

    // --- Reads -------------------------------------------------------------------------

    /** The base in the pot. */
    public Receipts.@Nullable Base base() {
        return base;
    }

    /** A copy of the herbs steeping. */
    public List<ItemStack> herbs() {
        return List.copyOf(herbs);
    }

    public Phase phase() {
        return phase;
    }

    /** The steep so far, in seconds. */
    public int steeped() {
        return steeped;
    }

    /** Cups left in the brew (1 for a murky brew). */
    public int cups() {
        return cups;
    }

    public boolean sealed() {
        return sealed;
    }

    /** The Bloom as last read - synced for the look. */
    public int bloomStored() {
        return bloomStored;
    }

    public int bloomCap() {
        return bloomCap;
    }

    /** The wilt as last read. */
    public long wiltLeft() {
        return wiltLeft;
    }

    /** The virtues a murky brew tasted of; unknown ids are skipped. */
    public List<Virtue> tasted() {
        List<Virtue> out = new ArrayList<>();
        for (String id : tasted) {
            Virtue v = Virtue.byId(id);
            if (v != null) out.add(v);
        }
        return out;
    }

    /**
     * The receipt this brew stands as: by id once settled, by match while it is still
     * steeping toward it.
     */
    public Receipts.@Nullable Receipt receipt() {
        // Once settled the stored id wins; an id that Receipts.byId no longer knows yields null,
        // and take() then fails instead of drawing.
        if (!receipt.isEmpty()) {
            return Receipts.byId(receipt);
        }
        return Receipts.match(base, herbs);
    }

    /**
     * The steep the current base and herbs need: the matched receipt's steep, or
     * {@link #MURKY_STEEP} for a brew that matches nothing.
     */
    public int steepNeeded() {
        Receipts.Receipt r = Receipts.match(base, herbs);
        return r != null ? r.steep() : MURKY_STEEP;
    }

    /**
     * Can the steep advance <em>right now</em>? The kettle must be heated, and a matched
     * night receipt also needs the night. Brews that match nothing have no night gate.
     */
    public boolean canSteep(Level level) {
        if (!Kettles.heated(level, worldPosition)) {
            return false;
        }
        Receipts.Receipt r = Receipts.match(base, herbs);
        // A brew matching no receipt needs only heat, never night.
        return r == null || !r.night() || night(level, worldPosition);
    }

    /** True if the local time of day at {@code pos} is night. */
    public static boolean night(Level level, BlockPos pos) {
        // A dimension with fixed time always counts as night.
        if (level.dimensionType().hasFixedTime()) {
            return true;
        }
        // The half-block offset reads the time at the block's centre on the X axis, which
        // LocalTime takes as a position.
        int t = LocalTime.timeOfDay(level, pos.getX() + 0.5);
        // Half-open range: 12500 is night, 23500 is day again.
        return t >= NIGHT_FROM && t < NIGHT_TO;
    }

    // --- Filling -------------------------------------------------------------------

    /** Fill the pot with a base. */
    public void fill(Receipts.Base base) {
        this.base = base;
        this.phase = Phase.FILLED;
        changed();
    }

    // --- Hands ---------------------------------------------------------------------

    /**
     * The block was used: report, pour out, pour a base, add an herb or draw a cup,
     * depending on the held stack and the phase.
     */
    public InteractionResult use(ServerLevel level, ServerPlayer player, ItemStack stack) {
        Progression.met(player, School.WITCHERY);
        if (stack.isEmpty()) {
            // Sneaking with an empty hand pours the brew out; otherwise report the status.
            if (player.isShiftKeyDown() && phase != Phase.EMPTY) {
                pourOut(level);
                player.sendOverlayMessage(say("poured"));
            } else {
                player.sendOverlayMessage(status(level));
            }
            return InteractionResult.SUCCESS;
        }

        Receipts.Base pour = Receipts.Base.of(stack);
        if (pour != null) {
            return pour(level, player, stack, pour);
        }

        // WAITING routes here too so a held vessel reports the Bloom shortfall instead of being
        // taken as an herb.
        if (phase == Phase.READY || phase == Phase.MURKY || phase == Phase.WAITING) {
            return take(level, player, stack);
        }
        // Herbs with a virtue, and Bitterbark, go into the pot.
        if (Virtue.any(stack) || stack.is(WitcheryContent.BITTERBARK.get())) {
            return addHerb(level, player, stack);
        }
        // Lets the game retry the click as if the hand were empty, so an unrelated item gives the
        // status report or pour-out path.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /**
     * Pour in a base. A kettle holds one base only; pouring into a filled kettle fails.
     */
    private InteractionResult pour(ServerLevel level, ServerPlayer player, ItemStack stack,
                                   Receipts.Base pour) {
        if (base != null) {
            player.sendOverlayMessage(say("full", base.word()));
            return InteractionResult.FAIL;
        }
        fill(pour);
        if (!player.isCreative()) {
            // Buckets give back a bucket, everything else a glass bottle.
            Item back = stack.is(Items.WATER_BUCKET) || stack.is(Items.MILK_BUCKET)
                    ? Items.BUCKET : Items.GLASS_BOTTLE;
            stack.shrink(1);
            give(player, new ItemStack(back));
        }
        level.playSound(null, worldPosition,
                pour == Receipts.Base.HONEY ? SoundEvents.HONEY_BLOCK_PLACE : SoundEvents.BUCKET_EMPTY,
                SoundSource.BLOCKS, 0.7F, 1.0F);
        player.sendOverlayMessage(say("filled", pour.word()));
        return InteractionResult.SUCCESS;
    }

    /** Add one herb; each new ingredient changes the brew, so the steep starts afresh. */
    private InteractionResult addHerb(ServerLevel level, ServerPlayer player, ItemStack stack) {
        if (base == null) {
            player.sendOverlayMessage(say("needs_base"));
            return InteractionResult.FAIL;
        }
        if (herbs.size() >= 3) {
            player.sendOverlayMessage(say("most_herbs", 3));
            return InteractionResult.FAIL;
        }
        // Only one item of the stack is kept; its count in the pot is always 1.
        herbs.add(stack.copyWithCount(1));
        if (!player.isCreative()) {
            stack.shrink(1);
        }
        // Any herb, even one added mid-steep, restarts the steep from 0 and puts a FILLED or
        // STEEPING brew into STEEPING.
        steeped = 0;
        phase = Phase.STEEPING;
        changed();
        level.playSound(null, worldPosition, SoundEvents.GENERIC_SPLASH,
                SoundSource.BLOCKS, 0.4F, 1.4F);
        player.sendOverlayMessage(status(level));
        return InteractionResult.SUCCESS;
    }

    /**
     * Draw a cup: the matched receipt demands its own vessel, and the first cup pays its
     * Tuft. A <em>murky</em> brew fills a single glass bottle.
     */
    private InteractionResult take(ServerLevel level, ServerPlayer player, ItemStack stack) {
        if (phase == Phase.WAITING) {
            player.sendOverlayMessage(status(level));
            return InteractionResult.FAIL;
        }
        if (phase == Phase.MURKY) {
            if (!stack.is(Items.GLASS_BOTTLE)) {
                return wrongVessel(player, Receipts.Vessel.BOTTLE);
            }
            ItemStack murky = new ItemStack(WitcheryContent.MURKY_BREW.get());
            List<Component> words = new ArrayList<>();
            for (Virtue v : tasted()) words.add(v.word());
            murky.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.translatable("item.melnevex_magic.murky_brew.tasted", join(words)))));
            hand(player, stack, murky);
            pourOut(level); // the single murky bottle empties the kettle
            return InteractionResult.SUCCESS;
        }

        Receipts.Receipt r = receipt();
        if (r == null) return InteractionResult.FAIL;
        if (!stack.is(r.vessel().item())) {
            return wrongVessel(player, r.vessel());
        }

        // The sealing: the first cup of a brew pays the receipt's Tuft (free in creative)
        // and credits the witch's practice.
        if (!sealed) {
            // In creative the Tuft is neither checked nor spent, but the brew is still sealed and
            // practice still credited.
            if (!player.isCreative() && !Tuft.spend(player, r.tuft())) {
                player.sendOverlayMessage(say("seal_tuft", r.tuft(),
                        String.format(java.util.Locale.ROOT, "%.0f", Tuft.get(player))));
                return InteractionResult.FAIL;
            }
            sealed = true;
            firstBrew(player);
        }
        hand(player, stack, new ItemStack((ItemLike) r.result().get()));
        // The cup is handed over before the count drops, so the last cup empties the kettle after
        // delivery.
        cups--;
        level.playSound(null, worldPosition,
                r.vessel() == Receipts.Vessel.WAX ? SoundEvents.HONEYCOMB_WAX_ON : SoundEvents.BOTTLE_FILL,
                SoundSource.BLOCKS, 0.7F, 1.0F);
        if (cups <= 0) {
            pourOut(level);
        } else {
            changed();
        }
        // Clamped so a count already at or below 0 never shows as negative.
        player.sendOverlayMessage(say("took", r.name(), Math.max(0, cups)));
        return InteractionResult.SUCCESS;
    }

    private InteractionResult wrongVessel(ServerPlayer player, Receipts.Vessel vessel) {
        player.sendOverlayMessage(say("vessel", new ItemStack(vessel.item()).getHoverName()));
        return InteractionResult.FAIL;
    }

    /** Practice credit for a sealed brew. The very first one also grants the Practised
     *  mark and a larger one-time credit. */
    private static void firstBrew(ServerPlayer player) {
        // The check runs before the mark is set, so the extra 100 is granted once; every sealed
        // brew, the first included, also gets 20, making 120 the first time.
        if (!Grimoire.of(player).has(School.WITCHERY, Mark.PRACTISED)) {
            Progression.mark(player, School.WITCHERY, Mark.PRACTISED);
            Progression.practise(player, School.WITCHERY, 100);
        }
        Progression.practise(player, School.WITCHERY, 20);
    }

    private static void hand(ServerPlayer player, ItemStack vessel, ItemStack out) {
        if (!player.isCreative()) vessel.shrink(1);
        give(player, out);
    }

    private static void give(ServerPlayer player, ItemStack out) {
        // An item that does not fit in the inventory is dropped at the player rather than lost.
        if (!player.getInventory().add(out)) {
            player.spawnAtLocation(player.level(), out);
        }
    }

    // --- Heat, night, and the Bloom ------------------------------------------------

    /** Lose the whole brew - base and ingredients - for a fresh fill. */
    public void pourOut(ServerLevel level) {
        base = null;
        herbs.clear();
        tasted.clear();
        receipt = "";
        cups = 0;
        steeped = 0;
        sealed = false;
        phase = Phase.EMPTY;
        changed();
    }

    /** The server tick: runs {@link #tickSecond} once every 20 game ticks. */
    void serverTick(ServerLevel level) {
        // Runs on ticks 0, 20, 40 and so on of game time, so every kettle in a level steps on the
        // same tick, and a steep of 20 takes 20 such seconds.
        if (level.getGameTime() % 20 != 0L) return;
        tickSecond(level);
    }

    /**
     * The once-a-second body: read the Bloom, advance the steep while it can, and settle
     * the brew once steeped (or retry a waiting one). Syncs after any change.
     */
    public void tickSecond(ServerLevel level) {
        Bloom.Reading reading = Bloom.get(level).read(level, worldPosition);
        int stored = (int) Math.floor(reading.stored());
        int cap = reading.cap();
        // Coarsened so idle changes don't cause needless syncs
        long wilt = reading.wiltLeft() / 1200L;
        // Compare before overwriting: the fields still hold the last reading, and only a real
        // change (or a steep step below) marks the entity dirty.
        boolean dirty = stored != bloomStored || cap != bloomCap || wilt != wiltLeft;
        bloomStored = stored;
        bloomCap = cap;
        wiltLeft = wilt;

        if (phase == Phase.STEEPING && canSteep(level)) {
            steeped++;
            dirty = true;
            // steepNeeded is read fresh each second from base and herbs; since addHerb resets
            // steeped to 0, a larger need after a new herb is never already passed.
            if (steeped >= steepNeeded()) {
                settle(level);
            }
        } else if (phase == Phase.WAITING) {
            // WAITING never advances the steep; it only retries the draw, and settle leaves the
            // phase as it is on another failure so no sync is sent.
            settle(level); // retry every second until the Bloom can pay
        }
        if (dirty) {
            changed();
        }
    }

    /**
     * The steep is done: with no matching receipt the brew turns murky; otherwise the
     * receipt's Bloom is drawn, and the brew waits if the Bloom cannot pay it.
     */
    private void settle(ServerLevel level) {
        Receipts.Receipt r = Receipts.match(base, herbs);
        if (r == null) {
            // Cleared first so a murky brew records only the virtues of the herbs it holds now.
            tasted.clear();
            for (Virtue v : Receipts.tasted(herbs)) tasted.add(v.id());
            phase = Phase.MURKY;
            // A murky brew gives exactly one bottle; take() pours the kettle out after it.
            cups = 1;
            level.playSound(null, worldPosition, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT,
                    SoundSource.BLOCKS, 0.5F, 0.6F);
            changed();
            return;
        }
        // The draw is all-or-nothing from the kettle's view: on false nothing of the receipt is
        // stored, cups stay 0, and the brew stays matchable for the retry.
        if (!Bloom.get(level).draw(level, worldPosition, r.bloom())) {
            // Only the first failure needs a sync; repeated failures while already WAITING change
            // nothing.
            if (phase != Phase.WAITING) {
                phase = Phase.WAITING;
                changed();
            }
            return;
        }
        // Storing the id freezes the receipt, so receipt() no longer depends on Receipts.match
        // once the brew is READY.
        receipt = r.id();
        cups = r.cups();
        // A new brew starts unsealed, so its first drawn cup pays the Tuft even if an earlier brew
        // in this kettle was sealed.
        sealed = false;
        phase = Phase.READY;
        level.playSound(null, worldPosition, SoundEvents.BREWING_STAND_BREW,
                SoundSource.BLOCKS, 0.7F, 1.0F);
        changed();
    }

    // --- The message ------------------------------------------------------------------

    /** The kettle's status message. It reads the heat and night live, so it says why a
     *  steep is not advancing. */
    public Component status(Level level) {
        return switch (phase) {
            case EMPTY -> say("status.empty");
            case FILLED -> say("status.filled", base == null ? Component.empty() : base.word());
            case STEEPING -> {
                Receipts.Receipt r = Receipts.match(base, herbs);
                if (!Kettles.heated(level, worldPosition)) {
                    yield say("status.cold");
                }
                if (r != null && r.night() && !night(level, worldPosition)) {
                    yield say("status.waits_night", r.name());
                }
                yield r == null
                        ? say("status.unknown", Math.max(0, steepNeeded() - steeped))
                        : say("status.steeping", r.name(),
                        Math.max(0, steepNeeded() - steeped));
            }
            case WAITING -> {
                Receipts.Receipt r = Receipts.match(base, herbs);
                yield say("status.bloom", r == null ? 0 : r.bloom(), bloomStored);
            }
            case READY -> {
                Receipts.Receipt r = receipt();
                yield r == null ? say("status.empty")
                        : say("status.ready", r.name(), cups,
                        new ItemStack(r.vessel().item()).getHoverName());
            }
            case MURKY -> say("status.murky");
        };
    }

    static Component say(String key, Object... args) {
        return Component.translatable("message.melnevex_magic.kettle." + key, args);
    }

    /** A list of words joined with ", ". */
    public static Component join(List<Component> words) {
        MutableComponent out = Component.empty();
        for (int i = 0; i < words.size(); i++) {
            if (i > 0) {
                out.append(Component.literal(", "));
            }
            out.append(words.get(i));
        }
        return out;
    }

    // --- Client mirroring --------------------------------------------------------------

    private void changed() {
        setChanged();
        // Called during loading or before placement there is no level, so only the dirty flag is
        // set.
        if (level == null) return;
        BlockState state = getBlockState();
        KettleBlock.Liquid target = switch (phase) {
            case READY -> KettleBlock.Liquid.BREW;
            case MURKY -> KettleBlock.Liquid.MURKY;
            // FILLED, STEEPING, WAITING and EMPTY all show the base's own liquid; Liquid.of
            // receives null when the pot is empty.
            default -> KettleBlock.Liquid.of(base);
        };
        // A block-state change already sends the client update, so only when the liquid is
        // unchanged is an explicit block update needed to push the entity data.
        if (state.hasProperty(KettleBlock.LIQUID) && state.getValue(KettleBlock.LIQUID) != target) {
            // The block changed: setBlock's client update is the sync.
            level.setBlock(worldPosition, state.setValue(KettleBlock.LIQUID, target), Block.UPDATE_ALL);
        } else {
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        if (base != null) out.putString(TAG_BASE, base.id());
        List<net.minecraft.world.item.Item> items = new ArrayList<>();
        for (ItemStack h : herbs) items.add(h.getItem());
        // Only the item of each herb is saved, not its components; loading rebuilds plain
        // single-item stacks.
        out.store(TAG_HERBS, BuiltInRegistries.ITEM.byNameCodec().listOf(), items);
        out.putString(TAG_PHASE, phase.id());
        out.putInt(TAG_STEEPED, steeped);
        out.putInt(TAG_CUPS, cups);
        out.putString(TAG_RECEIPT, receipt);
        out.putBoolean(TAG_SEALED, sealed);
        out.store(TAG_TASTED, Codec.STRING.listOf(), List.copyOf(tasted));
        out.putInt(TAG_BLOOM, bloomStored);
        out.putInt(TAG_BLOOM_CAP, bloomCap);
        out.putLong(TAG_WILT, wiltLeft);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        base = in.getString(TAG_BASE).map(Receipts.Base::byId).orElse(null);
        herbs.clear();
        for (net.minecraft.world.item.Item i
                : in.read(TAG_HERBS, BuiltInRegistries.ITEM.byNameCodec().listOf()).orElse(List.of())) {
            // Entries past the third are dropped, so a saved list can never break the three-herb
            // limit that addHerb keeps.
            if (herbs.size() < 3) herbs.add(new ItemStack(i));
        }
        String p = in.getStringOr(TAG_PHASE, Phase.EMPTY.id());
        phase = Phase.EMPTY;
        // An unknown or misspelled phase id falls back to EMPTY rather than failing the load; ids
        // are the lower-cased enum names from Phase.id().
        for (Phase ph : Phase.values()) if (ph.id().equals(p)) phase = ph;
        // Negative stored values are clamped to 0.
        steeped = Math.max(0, in.getIntOr(TAG_STEEPED, 0));
        cups = Math.max(0, in.getIntOr(TAG_CUPS, 0));
        receipt = in.getStringOr(TAG_RECEIPT, "");
        sealed = in.getBooleanOr(TAG_SEALED, false);
        tasted.clear();
        tasted.addAll(in.read(TAG_TASTED, Codec.STRING.listOf()).orElse(List.of()));
        bloomStored = in.getIntOr(TAG_BLOOM, 0);
        bloomCap = in.getIntOr(TAG_BLOOM_CAP, 0);
        wiltLeft = in.getLongOr(TAG_WILT, 0L);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client gets the same fields as the save, so the Bloom readings and brew state shown
        // there match the server.
        return saveWithoutMetadata(registries);
    }
}
