/*
 * Sets up the magic layer on the mod event bus. The register handler supplies the four magic
 * attributes, the tuft and nerve attachment types and the tuft shard item. A second handler puts
 * those attributes on the player entity type, and a third adds the shard to the mod's creative
 * tab. A server-side post-tick handler keeps every player's tuft regenerating. The shard holder is
 * created from an id first and only resolves after the register handler registers an item under
 * that same id.
 */
package com.melnevex.core.magic;

import com.melnevex.core.CoreCreativeTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registration for the magic layer: the {@link MagicAttributes}, the tuft and nerve attachments and
 * the tuft shard item, plus tuft regeneration.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class CoreMagic {

	private CoreMagic() {}

	// -- Items ----------------------------------------------------------------

	/** A tuft shard. */
	public static final DeferredHolder<Item, Item> TUFT_SHARD = DeferredHolder
			.create(Registries.ITEM, id("tuft_shard"));

	// -- Events ---------------------------------------------------------------

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		MagicAttributes.register(event);

		event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, id("tuft"), () -> Tuft.ATTACHMENT);
		event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, id("nerve"), () -> Nerve.ATTACHMENT);

		// The item's properties take a resource key built from the holder's own id, so the
		// registered item and the holder agree on its name.
		event.register(Registries.ITEM, TUFT_SHARD.getId(), () -> new Item(new Item.Properties()
				.setId(ResourceKey.create(Registries.ITEM, TUFT_SHARD.getId()))
				.rarity(Rarity.UNCOMMON)));
	}

	/** Without this, {@code player.getAttributeValue(MAX_TUFT)} throws for every player. */
	@SubscribeEvent
	public static void addToPlayers(EntityAttributeModificationEvent event) {
		// Each attribute is added only if the player type lacks it, so an earlier addition
		// elsewhere is not repeated.
		for (var attribute : MagicAttributes.all()) {
			if (!event.has(EntityTypes.PLAYER, attribute)) {
				event.add(EntityTypes.PLAYER, attribute);
			}
		}
	}

	@SubscribeEvent
	public static void creative(BuildCreativeModeTabContentsEvent event) {
		if (event.getTabKey() == CoreCreativeTabs.MELNEVEX.getKey()) {
			event.accept(TUFT_SHARD.get());
		}
	}

	// -- Regeneration ----------------------------------------------------------

	/** Regenerates every server player's tuft every ten ticks, half a second's worth at a time. */
	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		// The ServerPlayer check keeps regeneration server-side. At 20 ticks a second, every tenth
		// tick is half a second, so the base TUFT_REGEN of 1.0 gives 0.5 tuft per call.
		if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 10 == 0) {
			Tuft.regenerate(player, 0.5F);
		}
	}

	/**
	 * Every id shares the melnevex_core namespace, which is the same as the subscriber's modid.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_core", path);
	}
}
