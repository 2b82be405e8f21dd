/*
 * Registers NeoForge data attachments under the melnevex_adventure namespace and gives typed
 * accessors for them. register must be given the mod event bus so that the deferred entries exist
 * before any Supplier is read. RPG state and gear carry over on death. RPG and the float
 * attachment sync only to their owner, MOB syncs through its stream codec, and GEAR is never
 * synced. rpg and gear call getData, which attaches the default on first read, while mob reads
 * without attaching and falls back to NONE.
 */
package com.melnevex.adventure.rpg;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Attachment types for RPG state, gear and mob info. */
public final class RpgData {
	public static final int RINGS = 10;
	public static final int AMULET = 10;
	public static final int BELT = 11;
	/**
	 * Sets the size of the default gear list and the length every loaded gear list is forced to.
	 */
	public static final int GEAR_SLOTS = 12;

	private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
			DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_adventure");

	public static final Supplier<AttachmentType<RpgState>> RPG = ATTACHMENTS.register("rpg",
			() -> AttachmentType.builder(() -> RpgState.NEW)
					.serialize(RpgState.MAP_CODEC)
					.copyOnDeath()
					.sync((holder, to) -> holder == to, RpgState.STREAM_CODEC)
					.build());

	/** Synced only to the player it belongs to; -1 by default. */
	public static final Supplier<AttachmentType<Float>> TUFT = ATTACHMENTS.register("tuft",
			() -> AttachmentType.builder(() -> -1f)
					.serialize(Codec.FLOAT.fieldOf("tuft"))
					.sync((holder, to) -> holder == to, ByteBufCodecs.FLOAT)
					.build());

	/** Worn gear slots, kept on death. */
	public static final Supplier<AttachmentType<List<ItemStack>>> GEAR = ATTACHMENTS.register("gear",
			() -> AttachmentType.<List<ItemStack>>builder(() -> NonNullList.withSize(GEAR_SLOTS, ItemStack.EMPTY))
					.serialize(ItemStack.OPTIONAL_CODEC.listOf()
							.xmap(RpgData::sized, l -> l)
							.fieldOf("slots"))
					.copyOnDeath()
					.build());

	/** See MobInfo. */
	public static final Supplier<AttachmentType<MobInfo>> MOB = ATTACHMENTS.register("mob",
			() -> AttachmentType.builder(() -> MobInfo.NONE)
					.serialize(MobInfo.MAP_CODEC)
					.sync(MobInfo.STREAM_CODEC)
					.build());

	/** Pads or truncates a saved list to exactly GEAR_SLOTS entries. */
	private static List<ItemStack> sized(List<ItemStack> saved) {
		NonNullList<ItemStack> out = NonNullList.withSize(GEAR_SLOTS, ItemStack.EMPTY);
		// A saved list of 9 leaves the last 3 slots EMPTY; a list of 14 has its extra entries
		// dropped.
		for (int i = 0; i < GEAR_SLOTS && i < saved.size(); i++) out.set(i, saved.get(i));
		return out;
	}

	public static void register(IEventBus modBus) {
		ATTACHMENTS.register(modBus);
	}

	public static RpgState rpg(Player player) {
		return player.getData(RPG);
	}

	public static MobInfo mob(Entity entity) {
		return entity.getExistingData(MOB).orElse(MobInfo.NONE);
	}

	public static List<ItemStack> gear(Player player) {
		return player.getData(GEAR);
	}

	private RpgData() {}
}
