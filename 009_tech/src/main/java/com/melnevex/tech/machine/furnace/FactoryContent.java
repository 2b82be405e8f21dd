/*
 * Fills four deferred registers while the class initialises, then hooks them and two listeners
 * onto the mod event bus in the constructor. The tier family puts one block and one item per tier
 * into BLOCKS and ITEMS. A single block entity type spans all of those blocks, and one menu type
 * is added beside it. Static fields initialise in declaration order, so FURNACES must stay above
 * ELECTRIC_FURNACE_1, which reads it eagerly. The capability listener serves items, a power
 * terminal and the block entity itself as a device, and the creative listener lists every tier's
 * item.
 */
package com.melnevex.tech.machine.furnace;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TieredBlockItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the electric furnace: its block, block item, block entity and
 * menu, its capabilities and its entry in the creative tab.
 */
@Mod("melnevex_tech")
public final class FactoryContent {
	public static final DeferredRegister.Blocks BLOCKS =
			DeferredRegister.createBlocks("melnevex_tech");
	public static final DeferredRegister.Items ITEMS =
			DeferredRegister.createItems("melnevex_tech");
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
	public static final DeferredRegister<MenuType<?>> MENUS =
			DeferredRegister.create(Registries.MENU, "melnevex_tech");

	/**
	 * The family takes its per-tier figures from FurnaceTier.TABLE and gives every block the same
	 * properties. Light is read from the LIT block-state property, so a lit furnace emits light
	 * level 6 and an unlit one emits 0.
	 */
	public static final TierFamily<FurnaceTier, ElectricFurnaceBlock> FURNACES = TierFamily
			.builder(Identifier.fromNamespaceAndPath("melnevex_tech", "electric_furnace"), FurnaceTier.TABLE)
			.register(BLOCKS, ITEMS, Tier.T1, TierContent.HIGHEST_AVAILABLE, ElectricFurnaceBlock::new,
					() -> BlockBehaviour.Properties.of()
							.strength(3.5f).requiresCorrectToolForDrops()
							.sound(SoundType.METAL)
							.lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 6 : 0))
			.build();
	/**
	 * orElseThrow makes class initialisation fail if the family holds no T1 entry.
	 */
	public static final DeferredBlock<ElectricFurnaceBlock> ELECTRIC_FURNACE_1 = FURNACES.block(Tier.T1).orElseThrow();
	public static final DeferredItem<TieredBlockItem> ELECTRIC_FURNACE_1_ITEM = FURNACES.item(Tier.T1).orElseThrow();

	/**
	 * The block entity type is valid on every tier of the FURNACES family.
	 */
	public static final DeferredHolder<BlockEntityType<?>,
			BlockEntityType<ElectricFurnaceBlockEntity>> FURNACE_ENTITY =
			BLOCK_ENTITIES.register("electric_furnace",
					() -> new BlockEntityType<>(ElectricFurnaceBlockEntity::new,
							FURNACES.blockArray()));

	/**
	 * IMenuTypeExtension.create builds a menu type whose client-side factory also receives the
	 * extra buffer written when the menu opens, so ElectricFurnaceMenu::new must accept that
	 * buffer form.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<ElectricFurnaceMenu>> FURNACE_MENU =
			MENUS.register("electric_furnace",
					() -> IMenuTypeExtension.create(ElectricFurnaceMenu::new));

	/**
	 * The registers must be attached here, before the registry events fire; if they are not, the
	 * deferred holders never resolve and every .get() on them fails.
	 */
	public FactoryContent(IEventBus bus) {
		BLOCKS.register(bus);
		ITEMS.register(bus);
		BLOCK_ENTITIES.register(bus);
		MENUS.register(bus);
		bus.addListener(FactoryContent::capabilities);
		bus.addListener(FactoryContent::creative);
	}

	private static void capabilities(RegisterCapabilitiesEvent event) {
		// Each provider is called with the queried side and just forwards it to the block entity,
		// which decides per side what to expose.
		event.registerBlockEntity(Capabilities.Item.BLOCK, FURNACE_ENTITY.get(),
				(be, side) -> be.items(side));
		event.registerBlockEntity(ElectricityCapabilities.NODE, FURNACE_ENTITY.get(),
				(be, side) -> be.powerTerminal(side));
		// The block entity itself is returned as the device, so ElectricFurnaceBlockEntity has to
		// satisfy the DEVICE capability type.
		event.registerBlockEntity(DeviceCapabilities.DEVICE, FURNACE_ENTITY.get(),
				(be, side) -> be);
	}

	private static void creative(BuildCreativeModeTabContentsEvent event) {
		// The tab is compared by key, so the furnace item is added only to the Melnevex tab.
		if (event.getTabKey() == CoreCreativeTabs.MELNEVEX.getKey()) {
			// Every tier in the family is added, in the order tiers() returns them.
			for (Tier tier : FURNACES.tiers()) event.accept(FURNACES.item(tier).orElseThrow());
		}
	}
}
