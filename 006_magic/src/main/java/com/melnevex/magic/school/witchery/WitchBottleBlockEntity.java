package com.melnevex.magic.school.witchery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/// A witch bottle's saved state: the householders it wards (at most
/// [WitchBottles#MOST_HOUSEHOLDERS]) and how many hexes it has caught (up to
/// [WitchBottles#CAPACITY]). The ward's mechanics live in [WitchBottles].
///
/// @see WitchBottles
public final class WitchBottleBlockEntity extends BlockEntity {
	/// One enrolled householder, by uuid and a name for messages.
	public record Householder(UUID id, String name) {
		public static final Codec<Householder> CODEC = RecordCodecBuilder.create(i -> i.group(
				UUIDUtil.CODEC.fieldOf("id").forGetter(Householder::id),
				Codec.STRING.fieldOf("name").forGetter(Householder::name)
		).apply(i, Householder::new));
	}

	private final List<Householder> householders = new ArrayList<>();
	private int caught;

	public WitchBottleBlockEntity(BlockPos pos, BlockState state) {
		super(WitcheryContent.WITCH_BOTTLE_ENTITY.get(), pos, state);
	}

	/// Who this ward keeps.
	public List<Householder> householders() {
		// Returns a copy, so callers can't change the register without going through
		// [#addHouseholder].
		return List.copyOf(householders);
	}

	/// How many hexes this bottle has caught.
	public int caught() {
		return caught;
	}

	/// Whether the bottle can catch no more hexes.
	public boolean full() {
		return caught >= WitchBottles.CAPACITY;
	}

	/// Whether [player] is enrolled here.
	public boolean wards(UUID player) {
		for (Householder h : householders) {
			if (h.id().equals(player)) {
				return true;
			}
		}
		return false;
	}

	/// Enrolls [id] under this ward. False when already enrolled or the register is full.
	public boolean addHouseholder(UUID id, String name) {
		// Duplicates are refused before the size check, so a full register still reports "already
		// enrolled" correctly to callers that re-check [#wards].
		if (wards(id) || householders.size() >= WitchBottles.MOST_HOUSEHOLDERS) {
			return false;
		}
		householders.add(new Householder(id, name));
		changed();
		return true;
	}

	/// Counts one more caught hex. Assumes there is room; the caller checks [#full].
	void caughtOne() {
		caught++;
		changed();
	}

	/**
	 * Both saves the change and pushes a block update, so clients can see the new state through
	 * the update tag.
	 */
	private void changed() {
		setChanged();
		if (level != null) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
		}
	}

	// --- ward registration (loaded bottles, kept per dimension) ---

	@Override
	public void onLoad() {
		super.onLoad();
		// Registration only happens on the server; client-side block entities are never tracked.
		if (level instanceof ServerLevel server) {
			WitchBottles.add(server, worldPosition);
		}
	}

	@Override
	public void setRemoved() {
		// Deregisters before the super call, while level and position are still usable.
		if (level instanceof ServerLevel server) {
			WitchBottles.remove(server, worldPosition);
		}
		super.setRemoved();
	}

	// --- persistence ---

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		out.store("householders", Householder.CODEC.listOf(), List.copyOf(householders));
		out.putInt("caught", caught);
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		householders.clear();
		// Missing or unreadable data loads as no householders. The size is not checked against
		// MOST_HOUSEHOLDERS.
		householders.addAll(in.read("householders", Householder.CODEC.listOf()).orElse(List.of()));
		// Clamped into 0 to CAPACITY, so bad saved data can't make a bottle over-full or negative.
		this.caught = Math.clamp(in.getIntOr("caught", 0), 0, WitchBottles.CAPACITY);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The full saved state is sent to clients, so the status view and any renderer see the
		// same data.
		return this.saveWithoutMetadata(registries);
	}
}
