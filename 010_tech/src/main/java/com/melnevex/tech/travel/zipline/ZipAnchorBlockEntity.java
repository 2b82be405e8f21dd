package com.melnevex.tech.travel.zipline;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.travel.rope.RopeContent;
import com.melnevex.tech.travel.rope.RopeRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The anchor end. The partner is stored as an offset to the other end. Only the upper end of a
 * linked pair carries the rope count and drops it on separation; the lower end drops nothing.
 */
public final class ZipAnchorBlockEntity extends BlockEntity {
    /**
     * The stored value is relative, so the far end is found by adding it to this position, and the
     * far end holds the negated offset.
     */
    private @Nullable BlockPos partner; // offset to the other end; null = untied
    private boolean upper;              // true = this end stores the rope
    private int rope;                   // metres — meaningful only on the upper end

    public ZipAnchorBlockEntity(BlockPos pos, BlockState state) {
        super(ZipContent.ANCHOR_ENTITY.get(), pos, state);
    }

    public boolean linked() { return partner != null; }
    public @Nullable BlockPos partnerOffset() { return partner; }
    public @Nullable BlockPos partnerPos() { return partner == null ? null : worldPosition.offset(partner); }
    public boolean upper() { return upper; }
    public int rope() { return rope; }
    /**
     * A block state that is not an anchor falls back to tier T1 rather than failing.
     */
    public ZipTier tier() {
        return getBlockState().getBlock() instanceof ZipAnchorBlock b
                ? ZipTier.of(b.tier()) : ZipTier.of(Tier.T1);
    }

    /** The tie point for any anchor position. */
    public static Vec3 tie(BlockPos pos) {
        return Vec3.atCenterOf(pos).add(0, 0.25, 0); // a quarter above centre
    }
    public Vec3 tie() { return tie(worldPosition); }

    void link(BlockPos offset, boolean upper, int rope) {
        this.partner = offset.immutable();
        this.upper = upper;
        // Only the upper end keeps a count, so a pair's rope is counted once and cannot be dropped
        // twice.
        this.rope = upper ? rope : 0;
        changed();
    }

    void unlink(boolean dropRope) {
        // Rope drops only when asked for and only on the server; the count is then cleared so a
        // later unlink drops nothing more.
        if (dropRope && rope > 0 && level != null && !level.isClientSide()) dropRope(level, worldPosition, rope);
        this.partner = null;
        this.upper = false;
        this.rope = 0;
        changed();
    }

    /** Whether this end still references the given partner offset. */
    boolean holds(BlockPos offset) { return partner != null && partner.equals(offset); }

    /** Gives the rope back as full coils of 32 metres plus loose rope stacks. */
    static void dropRope(Level level, BlockPos pos, int metres) {
        // Example: 70 metres gives 2 coils and 6 loose metres, and the loose part is split into
        // stacks of at most 64.
        int coils = metres / 32;
        int loose = metres % 32;
        double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;
        for (int i = 0; i < coils; i++) Containers.dropItemStack(level, x, y, z,
                new ItemStack(RopeContent.ROPE_COIL.get()));
        for (int stack : RopeRules.stacks(loose, 64)) Containers.dropItemStack(level, x, y, z,
                new ItemStack(RopeContent.ROPE_ITEM.get(), stack));
    }

    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // This sends the new partner and rope fields to clients, so a client view of the line
            // follows every link or unlink.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // An untied anchor has nothing to release, and the client never drops items.
        if (level == null || level.isClientSide() || partner == null) return;
        BlockPos otherPos = pos.offset(partner);
        // The other end is touched only if it is loaded and still points back here by the negated
        // offset; a stale or relinked anchor is left alone.
        if (level.isLoaded(otherPos) && level.getBlockEntity(otherPos) instanceof ZipAnchorBlockEntity other
                && other.holds(new BlockPos(-partner.getX(), -partner.getY(), -partner.getZ()))) {
            // When the surviving end was the upper one, its rope drops here at the removed block
            // and is zeroed before the unlink, so it cannot drop again at the far end.
            if (other.rope > 0) { dropRope(level, pos, other.rope); other.rope = 0; }
            other.unlink(false);
        }
        // Clearing the count afterwards means any later unlink on this end drops nothing more.
        if (rope > 0) dropRope(level, pos, rope); // this end was the upper one
        rope = 0;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // An untied anchor writes no partner, and loading it gives back null, so the untied state
        // survives a save.
        out.storeNullable("partner", BlockPos.CODEC, partner);
        out.putBoolean("upper", upper);
        out.putInt("rope", rope);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        partner = in.read("partner", BlockPos.CODEC).orElse(null);
        upper = in.getBooleanOr("upper", false);
        rope = in.getIntOr("rope", 0);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client update carries the full saved data, so the partner, upper flag and rope count
        // all reach clients.
        return saveWithoutMetadata(registries);
    }
}
