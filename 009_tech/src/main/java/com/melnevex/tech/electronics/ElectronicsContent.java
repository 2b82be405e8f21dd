/*
 * Registers the electronics content of the melnevex_tech mod: two machine blocks with their block
 * items, crafting items, three microcontroller sizes, two item data components, two block entity
 * types, two menus and a string attachment. The static fields fill the deferred registers when the
 * class loads. The mod constructor then attaches each register to the mod event bus, so no entry
 * resolves until the game fires its registry events. Two more listeners expose the block entities
 * as capabilities and add every registered item to the shared creative tab.
 */
package com.melnevex.tech.electronics;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.electricity.control.ControlCapabilities;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

@Mod("melnevex_tech")
public final class ElectronicsContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_tech");
    /**
     * Per-holder string stored as a NeoForge attachment. It is saved through Codec.STRING under
     * the field name gates, and copyOnDeath carries a player's value across respawn.
     */
    public static final Supplier<AttachmentType<String>> GATE_LIBRARY = ATTACHMENTS.register("gate_library", () -> AttachmentType.builder(() -> "").serialize(Codec.STRING.fieldOf("gates")).copyOnDeath().build());

    /**
     * The light function reads the block's LIT property, so a lit lab emits level 6 and an unlit
     * one 0. SmallElectronicsLabBlock must declare LIT in its state definition, or getValue fails.
     */
    public static final DeferredBlock<SmallElectronicsLabBlock> SMALL_ELECTRONICS_LAB = BLOCKS.registerBlock("small_electronics_lab", SmallElectronicsLabBlock::new, () -> BlockBehaviour.Properties.of().strength(3.5F).requiresCorrectToolForDrops().sound(SoundType.METAL).lightLevel(state -> state.getValue(SmallElectronicsLabBlock.LIT) ? 6 : 0));
    public static final DeferredItem<BlockItem> SMALL_ELECTRONICS_LAB_ITEM = ITEMS.registerSimpleBlockItem(SMALL_ELECTRONICS_LAB);
    /**
     * Same pattern as the lab, but a lit frame glows at level 4 and breaks faster (strength 2.5
     * against 3.5).
     */
    public static final DeferredBlock<ElectronicsFrameBlock> ELECTRONICS_FRAME = BLOCKS.registerBlock("electronics_frame", ElectronicsFrameBlock::new, () -> BlockBehaviour.Properties.of().strength(2.5F).requiresCorrectToolForDrops().sound(SoundType.METAL).lightLevel(state -> state.getValue(ElectronicsFrameBlock.LIT) ? 4 : 0));
    public static final DeferredItem<BlockItem> ELECTRONICS_FRAME_ITEM = ITEMS.registerSimpleBlockItem(ELECTRONICS_FRAME);

    public static final DeferredItem<Item> BLANK_CIRCUIT_BOARD = item("blank_circuit_board");
    /**
     * Etched boards stack to one. Each carries its own BOARD_DESIGN value, which
     * EtchedCircuitBoardItem.design reads.
     */
    public static final DeferredItem<EtchedCircuitBoardItem> ETCHED_CIRCUIT_BOARD = ITEMS.registerItem("etched_circuit_board", EtchedCircuitBoardItem::new, () -> new Item.Properties().stacksTo(1));
    public static final DeferredItem<Item> LOGIC_BOARD = item("logic_board");
    public static final DeferredItem<Item> POWER_BOARD = item("power_board");
    /**
     * The three microcontroller entries differ only in the int passed to MicrocontrollerItem,
     * which matches each id's suffix: 256, 1024 and 4096.
     */
    public static final DeferredItem<MicrocontrollerItem> MICROCONTROLLER_256B = ITEMS.registerItem("microcontroller_256b", properties -> new MicrocontrollerItem(properties, 256), Item.Properties::new);
    public static final DeferredItem<MicrocontrollerItem> MICROCONTROLLER_1K = ITEMS.registerItem("microcontroller_1k", properties -> new MicrocontrollerItem(properties, 1024), Item.Properties::new);
    public static final DeferredItem<MicrocontrollerItem> MICROCONTROLLER_4K = ITEMS.registerItem("microcontroller_4k", properties -> new MicrocontrollerItem(properties, 4096), Item.Properties::new);
    public static final DeferredItem<Item> RESISTOR = item("resistor");
    public static final DeferredItem<Item> CAPACITOR = item("capacitor");
    public static final DeferredItem<Item> TRANSISTOR = item("transistor");
    public static final DeferredItem<Item> SALT = item("salt");
    public static final DeferredItem<Item> ETCHANT = item("etchant");

    /**
     * Program data lives on the item stack. persistent saves it with the stack through CODEC, and
     * networkSynchronized sends it to clients through STREAM_CODEC.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<MicrocontrollerItem.Program>> MICRO_PROGRAM = COMPONENTS.registerComponentType("micro_program", builder -> builder
        .persistent(MicrocontrollerItem.Program.CODEC)
        .networkSynchronized(MicrocontrollerItem.Program.STREAM_CODEC));

    /**
     * Board designs use the same pair of codecs, so a design survives saving and reaches the
     * client, where the frame menu and the board tooltip read it.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BoardDesign>> BOARD_DESIGN = COMPONENTS.registerComponentType("board_design", builder -> builder
        .persistent(BoardDesign.CODEC)
        .networkSynchronized(BoardDesign.STREAM_CODEC));

    /**
     * The block lookup sits inside the supplier because DeferredBlock.get() only resolves after
     * blocks are registered. Calling it during class loading would fail.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmallElectronicsLabBlockEntity>> LAB_ENTITY = BLOCK_ENTITIES.register("small_electronics_lab", () -> new BlockEntityType<>(SmallElectronicsLabBlockEntity::new, SMALL_ELECTRONICS_LAB.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ElectronicsFrameBlockEntity>> FRAME_ENTITY = BLOCK_ENTITIES.register("electronics_frame", () -> new BlockEntityType<>(ElectronicsFrameBlockEntity::new, ELECTRONICS_FRAME.get()));
    /**
     * IMenuTypeExtension.create selects the constructor that takes a RegistryFriendlyByteBuf, so
     * the client builds the menu from extra data sent when it opens.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SmallElectronicsLabMenu>> LAB_MENU = MENUS.register("small_electronics_lab", () -> IMenuTypeExtension.create(SmallElectronicsLabMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<ElectronicsFrameMenu>> FRAME_MENU = MENUS.register("electronics_frame", () -> IMenuTypeExtension.create(ElectronicsFrameMenu::new));

    /**
     * Each call adds an entry to ITEMS, so the order of these fields also sets the order in the
     * creative tab.
     */
    private static DeferredItem<Item> item(String id) {
        return ITEMS.registerSimpleItem(id, Item.Properties::new);
    }

    /**
     * Runs once when the mod loads. Each deferred register must be attached to the mod bus here,
     * or its entries never register and every get() on them fails.
     */
    public ElectronicsContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        COMPONENTS.register(bus);
        ATTACHMENTS.register(bus);
        bus.addListener(ElectronicsContent::capabilities);
        bus.addListener(ElectronicsContent::creative);
    }

    /**
     * Providers are resolved per side. The lab answers the power node with powerTerminal(side) and
     * the device capability with itself on any side. The frame gives a power node and a control
     * terminal per side, and returns its separate device field as the device.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(ElectricityCapabilities.NODE, LAB_ENTITY.get(), (blockEntity, side) -> blockEntity.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, LAB_ENTITY.get(), (blockEntity, side) -> blockEntity);
        event.registerBlockEntity(ElectricityCapabilities.NODE, FRAME_ENTITY.get(), (blockEntity, side) -> blockEntity.powerTerminal(side));
        event.registerBlockEntity(ControlCapabilities.TERMINAL, FRAME_ENTITY.get(), (blockEntity, side) -> blockEntity.controlTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, FRAME_ENTITY.get(), (blockEntity, side) -> blockEntity.device);
    }

    /**
     * Every item in ITEMS goes into the MELNEVEX tab, in registration order.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // This listener adds nothing to any other tab.
        if (event.getTabKey() == CoreCreativeTabs.MELNEVEX.getKey()) {
            ITEMS.getEntries().forEach(entry -> event.accept(entry.get()));
        }
    }
}
