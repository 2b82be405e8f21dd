package com.melnevex.core.condition;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Where a holder's {@link ConditionList} lives: an attachment, saved when not empty and synced.
 */
public final class ConditionData {

	private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
			DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_core");

	/**
	 * Holders without data read as EMPTY. Empty lists are not written to saves.
	 */
	public static final Supplier<AttachmentType<ConditionList>> CONDITIONS = ATTACHMENTS.register("conditions",
			() -> AttachmentType.builder(() -> ConditionList.EMPTY)
					.serialize(ConditionList.MAP_CODEC, list -> !list.isEmpty())
					.sync(ConditionList.STREAM_CODEC)
					.build());

	private ConditionData() {}

	/**
	 * CONDITIONS resolves only after this has been registered on the mod bus.
	 */
	public static void register(IEventBus modBus) {
		ATTACHMENTS.register(modBus);
	}

	/** The holder's conditions, or {@link ConditionList#EMPTY} when it never held any. */
	public static ConditionList get(LivingEntity holder) {
		// Reading does not create the attachment, so a get leaves the holder without data.
		ConditionList list = holder.getExistingDataOrNull(CONDITIONS.get());
		return list == null ? ConditionList.EMPTY : list;
	}

	/** Stores the holder's conditions; an empty list on a holder that has none stores nothing. */
	public static void set(LivingEntity holder, ConditionList list) {
		// A holder that already has data still stores the empty list, which clears its old
		// conditions.
		if (list.isEmpty() && !holder.hasData(CONDITIONS.get())) return;
		holder.setData(CONDITIONS.get(), list);
	}
}
