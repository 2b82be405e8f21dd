/*
 * Declares and registers everything the electronics side of the mod adds: two machine blocks with
 * their block items, component items, three microcontroller sizes, two item data components, a
 * string player attachment, two block entity types and two menus. Each kind of content goes into
 * its own deferred register under the "melnevex_tech" namespace, and the values resolve only once
 * the constructor has attached those registers to the mod event bus. The same constructor
 * subscribes two listeners. One links the block entities to the electricity, control and device
 * capability lookups. The other fills the mod's creative tab with every registered item.
 */
package com.melnevex.tech.electronics;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.electricity.control.ControlCapabilities;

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
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Electronics content: the small electronics lab and the electronics frame --
 * blocks, items, block entities, menus, data components, and the capability
 * hookups that let them take part in the electricity, control and device
 * networks.
 */
@Mod("melnevex_tech")
public final class ElectronicsContent {

    /**
     * The blocks register comes first because the block items, block entity types and light-level
     * lambdas below all refer to its DeferredBlock holders.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");
    /**
     * Holds attachment types, which are per-object data stored on game objects rather than
     * registered content like blocks or items.
     */
    public static final net.neoforged.neoforge.registries.DeferredRegister<
            net.neoforged.neoforge.attachment.AttachmentType<?>> ATTACHMENTS =
            net.neoforged.neoforge.registries.DeferredRegister.create(
                    net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES,
                    "melnevex_tech");

    /**
     * Stores one string per holder, saved under the codec field "gates"; copyOnDeath carries the
     * value over to the respawned player instead of letting it reset to the default.
     */
    public static final java.util.function.Supplier<
            net.neoforged.neoforge.attachment.AttachmentType<String>> GATE_LIBRARY =
            ATTACHMENTS.register("gate_library", () ->
                    net.neoforged.neoforge.attachment.AttachmentType
                            .builder(() -> "")
                            .serialize(com.mojang.serialization.Codec.STRING.fieldOf("gates"))
                            .copyOnDeath()
                            .build());

    /**
     * Light depends on the block state, so the lab emits level 6 only while its LIT property is
     * true and level 0 otherwise.
     */
    public static final DeferredBlock<SmallElectronicsLabBlock> SMALL_ELECTRONICS_LAB = BLOCKS.registerBlock(
            "small_electronics_lab",
            SmallElectronicsLabBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(3.5f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(SmallElectronicsLabBlock.LIT) ? 6 : 0));

    public static final DeferredItem<BlockItem> SMALL_ELECTRONICS_LAB_ITEM =
            ITEMS.registerSimpleBlockItem(SMALL_ELECTRONICS_LAB);

    /**
     * The frame is softer than the lab (2.5 against 3.5) and glows dimmer when lit, at level 4
     * rather than 6.
     */
    public static final DeferredBlock<ElectronicsFrameBlock> ELECTRONICS_FRAME = BLOCKS.registerBlock(
            "electronics_frame",
            ElectronicsFrameBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(2.5f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(ElectronicsFrameBlock.LIT) ? 4 : 0));

    public static final DeferredItem<BlockItem> ELECTRONICS_FRAME_ITEM =
            ITEMS.registerSimpleBlockItem(ELECTRONICS_FRAME);

    public static final DeferredItem<Item> BLANK_CIRCUIT_BOARD = item("blank_circuit_board");
    /**
     * Limited to one per stack, so each etched board is kept as a separate stack.
     */
    public static final DeferredItem<EtchedCircuitBoardItem> ETCHED_CIRCUIT_BOARD =
            ITEMS.registerItem("etched_circuit_board", EtchedCircuitBoardItem::new,
                    () -> new Item.Properties().stacksTo(1));

    public static final DeferredItem<Item> LOGIC_BOARD = item("logic_board");
    public static final DeferredItem<Item> POWER_BOARD = item("power_board");
    /**
     * The second constructor argument is the capacity in bytes; MicroChain.budget turns 256, 1024
     * and 4096 into 500, 1000 and 2000 instructions a tick.
     */
    public static final DeferredItem<MicrocontrollerItem> MICROCONTROLLER_256B =
            ITEMS.registerItem("microcontroller_256b",
                    p -> new MicrocontrollerItem(p, 256), Item.Properties::new);
    public static final DeferredItem<MicrocontrollerItem> MICROCONTROLLER_1K =
            ITEMS.registerItem("microcontroller_1k",
                    p -> new MicrocontrollerItem(p, 1024), Item.Properties::new);
    public static final DeferredItem<MicrocontrollerItem> MICROCONTROLLER_4K =
            ITEMS.registerItem("microcontroller_4k",
                    p -> new MicrocontrollerItem(p, 4096), Item.Properties::new);

    public static final DeferredItem<Item> RESISTOR = item("resistor");
    public static final DeferredItem<Item> CAPACITOR = item("capacitor");
    public static final DeferredItem<Item> TRANSISTOR = item("transistor");
    public static final DeferredItem<Item> SALT = item("salt");
    public static final DeferredItem<Item> ETCHANT = item("etchant");

    /** A microcontroller's Volt program. */
    public static final DeferredHolder<DataComponentType<?>,
            DataComponentType<MicrocontrollerItem.Program>> MICRO_PROGRAM =
            COMPONENTS.registerComponentType("micro_program",
                    b -> b.persistent(MicrocontrollerItem.Program.CODEC)
                            .networkSynchronized(MicrocontrollerItem.Program.STREAM_CODEC));

    /** A circuit board's design. */
    public static final DeferredHolder<DataComponentType<?>,
            DataComponentType<BoardDesign>> BOARD_DESIGN =
            COMPONENTS.registerComponentType("board_design",
                    b -> b.persistent(BoardDesign.CODEC)
                            .networkSynchronized(BoardDesign.STREAM_CODEC));

    /**
     * Shorthand for a plain item with default properties; it is used for every component item that
     * has no behaviour of its own.
     */
    private static DeferredItem<Item> item(String id) {
        return ITEMS.registerSimpleItem(id, Item.Properties::new);
    }

    /**
     * SMALL_ELECTRONICS_LAB.get() runs inside the supplier, so the block is looked up only when
     * block entity types are built, not while this class is being initialised.
     */
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<SmallElectronicsLabBlockEntity>> LAB_ENTITY =
            BLOCK_ENTITIES.register("small_electronics_lab",
                    () -> new BlockEntityType<>(SmallElectronicsLabBlockEntity::new,
                            SMALL_ELECTRONICS_LAB.get()));

    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<ElectronicsFrameBlockEntity>> FRAME_ENTITY =
            BLOCK_ENTITIES.register("electronics_frame",
                    () -> new BlockEntityType<>(ElectronicsFrameBlockEntity::new,
                            ELECTRONICS_FRAME.get()));

    /**
     * IMenuTypeExtension.create builds a menu type whose client-side constructor also receives the
     * extra buffer the server sends when it opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SmallElectronicsLabMenu>> LAB_MENU =
            MENUS.register("small_electronics_lab",
                    () -> IMenuTypeExtension.create(SmallElectronicsLabMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ElectronicsFrameMenu>> FRAME_MENU =
            MENUS.register("electronics_frame",
                    () -> IMenuTypeExtension.create(ElectronicsFrameMenu::new));

    public ElectronicsContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        COMPONENTS.register(bus);
        ATTACHMENTS.register(bus);
        // Both listeners go on the mod bus, which is where capability registration and creative
        // tab building are posted.
        bus.addListener(ElectronicsContent::capabilities);
        bus.addListener(ElectronicsContent::creative);
    }

    /**
     * Each provider gets the block entity and the queried side, so the lab and frame can expose a
     * different terminal, or none, per face.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Power terminals: pins on both blocks.
        event.registerBlockEntity(ElectricityCapabilities.NODE, LAB_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(ElectricityCapabilities.NODE, FRAME_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        // Control terminals: only the frame's pins carry signals.
        event.registerBlockEntity(ControlCapabilities.TERMINAL, FRAME_ENTITY.get(),
                (be, side) -> be.controlTerminal(side));
        // Devices: the lab block entity is itself a device; the frame exposes its own.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, LAB_ENTITY.get(),
                (be, side) -> be);
        // The frame hands out its device field rather than itself, unlike the lab, which is passed
        // through as the device directly.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, FRAME_ENTITY.get(),
                (be, side) -> be.device);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Resource keys are interned, so comparing them with == is enough to match the mod's own
        // tab and skip every other tab.
        if (event.getTabKey() == CoreCreativeTabs.MELNEVEX.getKey()) {
            // Adds every entry in the items register, so any item added to ITEMS later shows up in
            // the tab without further changes here.
            ITEMS.getEntries().forEach(entry -> event.accept(entry.get()));
        }
    }
}
