/*
 * Declares the computer content for the mod: deferred registers for blocks, items, block entities,
 * menus and data components, each filled by static fields and handed to the mod bus in the
 * constructor. The constructor also adds three listeners. One gives the terminal block entity the
 * electricity node capability, one registers the two network payloads that carry desktop data and
 * input between a TerminalMenu's two sides, and one adds the items to the mod's creative tab. The
 * holders resolve only after their register has joined the bus and registration has run, so
 * nothing may call get() on them during class loading.
 */
package com.melnevex.tech.computer;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DataCableBlock;
import com.melnevex.tech.computer.bus.NetworkEvents;
import com.melnevex.tech.computer.bus.NetworkProbeItem;
import com.melnevex.tech.electricity.ElectricityCapabilities;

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
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Computers: the terminal (block, block entity and screen), data cable, the network probe, floppy
 * disks and the filesystem component they carry, and the two payloads a computer screen lives on:
 * desktop updates to the client and input back to the server.
 */
@Mod("melnevex_tech")
public final class ComputerContent {
    /**
     * All five registers share the mod's namespace and stay empty until the constructor registers
     * them on the bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");

    /** The files on a disk or chassis. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<DiskFilesystem>> DISK_FS =
            COMPONENTS.registerComponentType("disk_fs",
                    b -> b.persistent(DiskFilesystem.CODEC).networkSynchronized(DiskFilesystem.STREAM_CODEC));

    /** Glows faintly while online (the furnace base's LIT stands for it). */
    public static final DeferredBlock<TerminalBlock> TERMINAL = BLOCKS.registerBlock("terminal", TerminalBlock::new,
            () -> BlockBehaviour.Properties.of().strength(2.5f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(TerminalBlock.ONLINE) ? 5 : 0));
    public static final DeferredItem<BlockItem> TERMINAL_ITEM = ITEMS.registerSimpleBlockItem(TERMINAL);

    /** Tier 1 data cable. */
    public static final DeferredBlock<DataCableBlock> DATA_CABLE_1 = BLOCKS.registerBlock("data_cable_1",
            props -> new DataCableBlock(1, props),
            () -> BlockBehaviour.Properties.of().strength(0.5f).sound(SoundType.WOOL).noOcclusion());
    public static final DeferredItem<BlockItem> DATA_CABLE_1_ITEM = ITEMS.registerSimpleBlockItem(DATA_CABLE_1);

    /**
     * A probe never stacks, so each stack holds exactly one probe.
     */
    public static final DeferredItem<NetworkProbeItem> NETWORK_PROBE = ITEMS.registerItem("network_probe",
            NetworkProbeItem::new, () -> new Item.Properties().stacksTo(1));

    /** A 64 KB floppy, for the terminal's drive bays. */
    public static final DeferredItem<StorageMediaItem> FLOPPY_DISK = ITEMS.registerItem("floppy_disk",
            p -> new StorageMediaItem(p, "Floppy disk", 64_000), () -> new Item.Properties().stacksTo(1));

    /**
     * This type is bound to the terminal block alone, so only terminal blocks ever create this
     * block entity.
     */
    @SuppressWarnings("DataFlowIssue")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TerminalBlockEntity>> TERMINAL_ENTITY =
            BLOCK_ENTITIES.register("terminal", () -> new BlockEntityType<>(TerminalBlockEntity::new, TERMINAL.get()));

    /**
     * The factory reads TERMINAL_MENU inside the lambda, which runs only when a menu is built
     * after registration, so the self-reference never meets an unfilled holder; buf carries the
     * extra data the server writes when it opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TerminalMenu>> TERMINAL_MENU = MENUS.register("terminal",
            () -> IMenuTypeExtension.create((id, inv, buf) -> new TerminalMenu(ComputerContent.TERMINAL_MENU.get(), id, inv, buf)));

    /**
     * Each register must be handed to the bus here, or its entries are never registered and every
     * get() on their holders fails.
     */
    public ComputerContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        COMPONENTS.register(bus);
        bus.addListener(ComputerContent::capabilities);
        bus.addListener(ComputerContent::payloads);
        bus.addListener(ComputerContent::creative);
        // Name tags on network blocks, and forgetting names of broken ones.
        NetworkEvents.register();
    }

    /**
     * The terminal reaches the power grid through its electricity node; powerTerminal gives null
     * for the block's front face, so cables there don't connect.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(ElectricityCapabilities.NODE, TERMINAL_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
    }

    /**
     * The desktop goes to the screens watching it; input comes back from them. Both are matched to
     * the player's open menu by its container id, so a packet for a closed screen does nothing.
     */
    private static void payloads(RegisterPayloadHandlersEvent event) {
        // The protocol version of this mod's payloads; client and server have to register the same
        // string.
        var registrar = event.registrar("1");
        // Runs on the client: the desktop is applied only if the player's open menu is a terminal
        // with the same container id, so an update meant for a closed or replaced screen is
        // dropped.
        registrar.playToClient(ComputerSyncPayload.TYPE, ComputerSyncPayload.STREAM_CODEC, (payload, context) -> {
            if (context.player().containerMenu instanceof TerminalMenu menu && menu.containerId == payload.containerId()) {
                menu.desktop.apply(payload.data());
            }
        });
        registrar.playToServer(ComputerInputPayload.TYPE, ComputerInputPayload.STREAM_CODEC, (payload, context) -> {
            // Runs on the server with the same container id check; menu.input then passes the
            // event on to its host.
            if (context.player().containerMenu instanceof TerminalMenu menu && menu.containerId == payload.containerId()) {
                menu.input(context.player(), payload.data());
            }
        });
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Other tabs return early, so the four items show up only in the mod's own tab.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(TERMINAL_ITEM);
        event.accept(DATA_CABLE_1_ITEM);
        event.accept(NETWORK_PROBE);
        event.accept(FLOPPY_DISK);
    }
}
