package com.melnevex.tech.computer.parts;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.rack.ChassisItem;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Computer parts: the modular transistor chassis and what goes in it (CPUs, memory, a network
 * card), the components that stamp them (hardware id, maker) and hold a chassis's fitted parts,
 * and the chassis parts screen.
 */
@Mod("melnevex_tech")
public final class PartsContent {
    /**
     * All three registers are attached to the mod bus in the constructor; none creates its entries
     * until then.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");

    /** A part's hardware id, given the first time it is fitted ({@link PartItem#ensureHwId}). */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> HW_ID =
            COMPONENTS.registerComponentType("hw_id",
                    b -> b.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** The company that made a part ({@link Maker}). */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Maker>> MAKER =
            COMPONENTS.registerComponentType("maker",
                    b -> b.persistent(Maker.CODEC).networkSynchronized(Maker.STREAM_CODEC));

    /** The parts fitted in a modular chassis, slot by slot ({@link ChassisItem#parts}). */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> PARTS =
            COMPONENTS.registerComponentType("chassis_parts",
                    b -> b.persistent(ItemContainerContents.CODEC).networkSynchronized(ItemContainerContents.STREAM_CODEC));

    /** Two units, so one takes a single bay; its own frame draws 2 W before any part. */
    public static final DeferredItem<ChassisItem> TRANSISTOR_CHASSIS = ITEMS.registerItem("transistor_chassis",
            p -> ChassisItem.modular(p, 2, 2_000L), () -> new Item.Properties().stacksTo(1));

    /** 1 MHz; 1.5 W idle, 3 W more when busy. */
    public static final DeferredItem<PartItem> TRANSISTOR_CPU = ITEMS.registerItem("transistor_cpu",
            p -> PartItem.cpu(p, 1_000_000, 1_500L, 3_000L), () -> new Item.Properties().stacksTo(1));

    /** 4 MHz on a chipset, and cooler: 1 W idle, 2 W more when busy. */
    public static final DeferredItem<PartItem> CHIPSET_CPU = ITEMS.registerItem("chipset_cpu",
            p -> PartItem.cpu(p, 4_000_000, 1_000L, 2_000L), () -> new Item.Properties().stacksTo(1));

    /**
     * Holds 32 * 1024 = 32,768 and draws 1_000, which is 1 W on the milliwatt scale the CPU
     * comments use (1_500 is 1.5 W).
     */
    public static final DeferredItem<PartItem> CORE_MEMORY_32K = ITEMS.registerItem("core_memory_32k",
            p -> PartItem.ram(p, 32 * 1024, 1_000L), () -> new Item.Properties().stacksTo(1));

    /**
     * Holds 131,072, four times the 32K core, and draws 2 W.
     */
    public static final DeferredItem<PartItem> CORE_MEMORY_128K = ITEMS.registerItem("core_memory_128k",
            p -> PartItem.ram(p, 128 * 1024, 2_000L), () -> new Item.Properties().stacksTo(1));

    /**
     * Holds 262,144 yet draws 0.5 W, less than either core memory.
     */
    public static final DeferredItem<PartItem> MEMORY_MODULE_256K = ITEMS.registerItem("memory_module_256k",
            p -> PartItem.ram(p, 256 * 1024, 500L), () -> new Item.Properties().stacksTo(1));

    /**
     * The card draws 0.5 W and takes no size argument.
     */
    public static final DeferredItem<PartItem> NETWORK_CARD = ITEMS.registerItem("network_card",
            p -> PartItem.nic(p, 500L), () -> new Item.Properties().stacksTo(1));

    /**
     * IMenuTypeExtension.create lets the client-side menu constructor read the extra buffer
     * written when the screen is opened.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ChassisPartsMenu>> CHASSIS_MENU =
            MENUS.register("chassis_parts", () -> IMenuTypeExtension.create(ChassisPartsMenu::new));

    /**
     * Registers must be attached here, during mod construction, before registration runs; the
     * listener adds the items to the creative tab.
     */
    public PartsContent(IEventBus bus) {
        ITEMS.register(bus);
        MENUS.register(bus);
        COMPONENTS.register(bus);
        bus.addListener(PartsContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the mod's own tab gets these parts; every other tab passes through untouched.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(TRANSISTOR_CHASSIS);
        event.accept(TRANSISTOR_CPU);
        event.accept(CHIPSET_CPU);
        event.accept(CORE_MEMORY_32K);
        event.accept(CORE_MEMORY_128K);
        event.accept(MEMORY_MODULE_256K);
        event.accept(NETWORK_CARD);
    }
}
