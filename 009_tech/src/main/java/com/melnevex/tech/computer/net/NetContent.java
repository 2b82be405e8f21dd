/*
 * Mod entry point for the network hardware under the namespace "melnevex_tech". It declares
 * deferred registers for blocks, items and block entity types, with a router and an exchange each
 * getting a block, a simple block item and a block entity type. The constructor attaches the
 * registers and two listeners to the mod event bus. The capability listener exposes each block
 * entity's power terminal and a device descriptor. The creative listener adds both items to the
 * Melnevex tab.
 */
package com.melnevex.tech.computer.net;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("melnevex_tech")
public final class NetContent {

    /**
     * These registers hold suppliers only; their entries exist once register(bus) runs in the
     * constructor.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");

    /**
     * Router emits light level 4 while its LIT property is true and 0 otherwise.
     */
    public static final DeferredBlock<RouterBlock> ROUTER = BLOCKS.registerBlock(
            "router",
            RouterBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(2.5f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(RouterBlock.LIT) ? 4 : 0));

    public static final DeferredItem<BlockItem> ROUTER_ITEM = ITEMS.registerSimpleBlockItem(ROUTER);

    /**
     * Exchange glows at level 6 while LIT, which ExchangeBlockEntity sets from its running state
     * each tick.
     */
    public static final DeferredBlock<ExchangeBlock> EXCHANGE = BLOCKS.registerBlock(
            "exchange",
            ExchangeBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(3.5f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(ExchangeBlock.LIT) ? 6 : 0));

    public static final DeferredItem<BlockItem> EXCHANGE_ITEM = ITEMS.registerSimpleBlockItem(EXCHANGE);

    /**
     * ROUTER.get() is called inside the supplier, so it is resolved at registration time, after
     * the block itself exists; the type is valid only on that block.
     */
    @SuppressWarnings("DataFlowIssue")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RouterBlockEntity>> ROUTER_ENTITY =
            BLOCK_ENTITIES.register("router", () ->
                    new BlockEntityType<>(RouterBlockEntity::new, ROUTER.get()));

    @SuppressWarnings("DataFlowIssue")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ExchangeBlockEntity>> EXCHANGE_ENTITY =
            BLOCK_ENTITIES.register("exchange", () ->
                    new BlockEntityType<>(ExchangeBlockEntity::new, EXCHANGE.get()));

    /**
     * The bus passed in is the mod event bus; nothing in the registers takes effect without these
     * calls.
     */
    public NetContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        bus.addListener(NetContent::capabilities);
        bus.addListener(NetContent::creative);
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // The power capability delegates to powerTerminal, so for the exchange a cable gets its
        // store only on the bottom face and null on the others.
        event.registerBlockEntity(ElectricityCapabilities.NODE, ROUTER_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(ElectricityCapabilities.NODE, EXCHANGE_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        // Each query builds a new NetDevice carrying a kind, a display name and the block
        // position; the side is ignored.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, ROUTER_ENTITY.get(),
                (be, side) -> new NetDevice("router", "Router", be.getBlockPos()));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, EXCHANGE_ENTITY.get(),
                (be, side) -> new NetDevice("exchange", "Exchange", be.getBlockPos()));
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Tabs other than the Melnevex one return early and receive neither item.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(ROUTER_ITEM);
        event.accept(EXCHANGE_ITEM);
    }
}
