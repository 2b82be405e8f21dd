/*
 * Registers the mod's blocks, block items, block entities, menus, recipe type and recipe
 * serializer through NeoForge deferred registers, and hooks up its event listeners. The static
 * holders below are filled in while the class initializes, so every entry already sits in its
 * register when the constructor attaches the registers to the mod bus. The constructor also widens
 * shaped patterns, starts grid events, syncs workshop recipes to clients, and adds listeners for
 * capabilities and creative tabs. Static fields initialize in source order, so each register must
 * be declared above the first holder that uses it.
 */
package com.melnevex.tech;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.grid.GridEvents;
import com.melnevex.tech.machine.CoalMetalFormerBlock;
import com.melnevex.tech.machine.CoalMetalFormerBlockEntity;
import com.melnevex.tech.machine.CoalMetalFormerMenu;
import com.melnevex.tech.workshop.MachineWorkshopBlock;
import com.melnevex.tech.workshop.MachineWorkshopBlockEntity;
import com.melnevex.tech.workshop.MachineWorkshopMenu;
import com.melnevex.tech.workshop.MachineWorkshopRecipe;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper;

/**
 * MelneVexTech mod entry point: registers blocks, items, block entities, menus and recipes.
 */
@Mod(MelneVexTech.MOD_ID)
public final class MelneVexTech {

	public static final String MOD_ID = "melnevex_tech";

	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);
	public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, MOD_ID);

	public MelneVexTech(IEventBus bus) {
		// Shaped recipe patterns may be up to 5 wide and 3 tall.
		ShapedRecipePattern.setCraftingSize(5, 3);
		// Attaching each register to the mod bus makes its queued entries register during the
		// registry events; an entry added to a register after it is attached will not be
		// registered.
		BLOCKS.register(bus);
		ITEMS.register(bus);
		BLOCK_ENTITIES.register(bus);
		MENUS.register(bus);
		RECIPE_TYPES.register(bus);
		RECIPE_SERIALIZERS.register(bus);
		GridEvents.register();
		// Runs on every datapack sync and sends all recipes of the workshop type to clients, so
		// the client side can see workshop recipes.
		NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> event.sendRecipes(WORKSHOP_RECIPE_TYPE.get()));
		bus.addListener(this::registerCapabilities);
		bus.addListener(this::creativeItems);
	}

	/**
	 * Exposes the former's slots as an item handler per side by wrapping the block entity, so the
	 * former block entity has to work as a worldly container.
	 */
	private void registerCapabilities(RegisterCapabilitiesEvent event) {
		// Sided item access to the former; no handler without a side.
		event.registerBlockEntity(
				Capabilities.Item.BLOCK, FORMER_ENTITY.get(),
				(be, side) -> side == null ? null : new WorldlyContainerWrapper(be, side));
	}

	/**
	 * Fills two tabs: the vanilla functional blocks tab gets the two machines, and the MelneVex
	 * tab gets every item registered here.
	 */
	private void creativeItems(BuildCreativeModeTabContentsEvent event) {
		if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
			event.accept(COAL_METAL_FORMER_ITEM);
			// A deferred block is item-like, so this adds the workshop's block item registered by
			// registerBlock.
			event.accept(MACHINE_WORKSHOP);
		}
		// Every item of this mod goes into the MelneVex tab.
		if (event.getTabKey().equals(CoreCreativeTabs.MELNEVEX.getKey())) {
			// Walks the entries in registration order, which includes both machine block items.
			ITEMS.getEntries().forEach(entry -> event.accept(entry.get()));
		}
	}

	public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, MOD_ID);
	public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, MOD_ID);

	public static final DeferredBlock<CoalMetalFormerBlock> COAL_METAL_FORMER = BLOCKS.registerBlock("coal_metal_former",
			CoalMetalFormerBlock::new,
			() -> BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops().sound(SoundType.METAL)
				.lightLevel(state -> state.getValue(CoalMetalFormerBlock.LIT) ? 7 : 0));
	public static final DeferredItem<BlockItem> COAL_METAL_FORMER_ITEM = ITEMS.registerSimpleBlockItem(COAL_METAL_FORMER);

	/**
	 * The supplier calls COAL_METAL_FORMER.get() only when the block entity registry runs, after
	 * blocks exist; this type is valid only on that one block.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CoalMetalFormerBlockEntity>> FORMER_ENTITY =
			BLOCK_ENTITIES.register("coal_metal_former",
					() -> new BlockEntityType<>(CoalMetalFormerBlockEntity::new, COAL_METAL_FORMER.get()));
	/**
	 * IMenuTypeExtension.create builds a menu type whose client-side constructor also receives a
	 * data buffer sent when the menu opens.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<CoalMetalFormerMenu>> FORMER_MENU =
			MENUS.register("coal_metal_former",
					() -> IMenuTypeExtension.create(CoalMetalFormerMenu::new));

	/**
	 * Goes through registerBlock, so a block item named machine_workshop is registered as well;
	 * IMMOVEABLE stops pistons from moving it.
	 */
	public static final DeferredBlock<MachineWorkshopBlock> MACHINE_WORKSHOP = registerBlock("machine_workshop",
			MachineWorkshopBlock::new,
			() -> BlockBehaviour.Properties.of().strength(4.0f).requiresCorrectToolForDrops()
				.sound(SoundType.METAL).pushReaction(PushReaction.IMMOVEABLE));

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineWorkshopBlockEntity>> WORKSHOP_ENTITY =
			BLOCK_ENTITIES.register("machine_workshop",
					() -> new BlockEntityType<>(MachineWorkshopBlockEntity::new, MACHINE_WORKSHOP.get()));
	public static final DeferredHolder<MenuType<?>, MenuType<MachineWorkshopMenu>> WORKSHOP_MENU =
			MENUS.register("machine_workshop",
					() -> IMenuTypeExtension.create(MachineWorkshopMenu::new));

	/**
	 * Uses the helper, so the type's id is melnevex_tech:machine_workshop, matching the
	 * serializer's name.
	 */
	public static final DeferredHolder<RecipeType<?>, RecipeType<MachineWorkshopRecipe>> WORKSHOP_RECIPE_TYPE =
			registerRecipeType("machine_workshop");
	public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<MachineWorkshopRecipe>> WORKSHOP_RECIPE_SERIALIZER =
			RECIPE_SERIALIZERS.register("machine_workshop", () -> MachineWorkshopRecipe.SERIALIZER);

	/**
	 * The recipe type's id is this mod's namespace plus the given name, such as
	 * melnevex_tech:machine_workshop.
	 */
	public static <T extends Recipe<?>>
	DeferredHolder<RecipeType<?>, RecipeType<T>> registerRecipeType(String name) {
		// The registry name and the id passed to RecipeType.simple both come from name, so the two
		// always agree.
		return RECIPE_TYPES.register(name, () -> RecipeType.simple(Identifier.fromNamespaceAndPath(MOD_ID, name)));
	}

	/**
	 * Registers a block and a simple block item under the same name and returns only the block
	 * holder; the item is still reachable through ITEMS entries.
	 */
	public static <T extends Block> DeferredBlock<T> registerBlock(
			String name, Function<BlockBehaviour.Properties, T> factory,
			Supplier<BlockBehaviour.Properties> properties) {
		DeferredBlock<T> block = BLOCKS.registerBlock(name, factory, properties);
		ITEMS.registerSimpleBlockItem(block);
		return block;
	}
}
