/*
 * Registers the reality machines' blocks, items, block entity types and menus through deferred
 * registers, and hooks their events. The constructor binds the four registers to the mod bus, adds
 * the capability and creative-tab listeners there, and adds the mob spawn check on the game bus.
 * Blocks and block entity types refer to each other only through suppliers, so no get() runs until
 * registration. The PROJECTORS set is shared state: ZoneProjectorBlockEntity adds itself while
 * projecting, and zoneSpawns reads it.
 */
package com.melnevex.tech.reality;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Reality machines: the gateway (with its frame) that opens doorways into other worlds, the
 * dimension creator and the world cores it makes worlds from, the matter printer and the zone
 * projector. All of them take power at the back and answer on the device bus.
 */
@Mod("melnevex_tech")
public final class RealityContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");

    /**
     * Light level 10 while LIT, and 2 otherwise.
     */
    public static final DeferredBlock<GatewayBlock> GATEWAY = BLOCKS.registerBlock("gateway", GatewayBlock::new,
            () -> BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 10 : 2));
    public static final DeferredItem<BlockItem> GATEWAY_ITEM = ITEMS.registerSimpleBlockItem(GATEWAY);
    /** The frame is raised and taken down with the gateway; it drops nothing. */
    public static final DeferredBlock<GatewayFrameBlock> GATEWAY_FRAME = BLOCKS.registerBlock("gateway_frame",
            GatewayFrameBlock::new,
            () -> BlockBehaviour.Properties.of().strength(-1.0f, 3_600_000f).noLootTable().sound(SoundType.METAL).lightLevel(s -> 6));

    /**
     * The block entity type is read through the class name inside the lambda, so it is looked up
     * when the block is built, after all static fields are set, and not while the class is still
     * initialising.
     */
    public static final DeferredBlock<RealityMachineBlock> DIMENSION_CREATOR = BLOCKS.registerBlock("dimension_creator",
            p -> new RealityMachineBlock(p, RealityContent.CREATOR_ENTITY),
            () -> BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 12 : 3));
    public static final DeferredItem<BlockItem> DIMENSION_CREATOR_ITEM = ITEMS.registerSimpleBlockItem(DIMENSION_CREATOR);

    /**
     * Light level 8 while LIT, and 0 otherwise, the same as the zone projector.
     */
    public static final DeferredBlock<RealityMachineBlock> MATTER_PRINTER = BLOCKS.registerBlock("matter_printer",
            p -> new RealityMachineBlock(p, RealityContent.PRINTER_ENTITY),
            () -> BlockBehaviour.Properties.of().strength(4.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 8 : 0));
    public static final DeferredItem<BlockItem> MATTER_PRINTER_ITEM = ITEMS.registerSimpleBlockItem(MATTER_PRINTER);

    public static final DeferredBlock<RealityMachineBlock> ZONE_PROJECTOR = BLOCKS.registerBlock("zone_projector",
            p -> new RealityMachineBlock(p, RealityContent.PROJECTOR_ENTITY),
            () -> BlockBehaviour.Properties.of().strength(4.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 8 : 0));
    public static final DeferredItem<BlockItem> ZONE_PROJECTOR_ITEM = ITEMS.registerSimpleBlockItem(ZONE_PROJECTOR);

    /** World cores of tiers 1 to 5, the smallest first. */
    public static final List<DeferredItem<WorldCoreItem>> WORLD_CORES = worldCores();

    /**
     * The tier runs from 1 to TIER_SIZES.length - 1, so entry 0 of the table gets no core. Each
     * core registers as "world_core_" + tier, and t is a copy because the lambda needs an
     * effectively final value. The result is an unmodifiable list.
     */
    private static List<DeferredItem<WorldCoreItem>> worldCores() {
        List<DeferredItem<WorldCoreItem>> out = new ArrayList<>();
        for (int tier = 1; tier < DimensionCreatorRules.TIER_SIZES.length; tier++) {
            int t = tier;
            out.add(ITEMS.registerItem("world_core_" + tier, p -> new WorldCoreItem(p, t), () -> new Item.Properties().stacksTo(1)));
        }
        return List.copyOf(out);
    }

    /**
     * Each type is built inside a supplier that calls its block's get(), so the block must already
     * be registered when block entity types are created.
     */
    @SuppressWarnings("DataFlowIssue")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GatewayBlockEntity>> GATEWAY_ENTITY =
            BLOCK_ENTITIES.register("gateway", () -> new BlockEntityType<>(GatewayBlockEntity::new, GATEWAY.get()));
    @SuppressWarnings("DataFlowIssue")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DimensionCreatorBlockEntity>> CREATOR_ENTITY =
            BLOCK_ENTITIES.register("dimension_creator", () -> new BlockEntityType<>(DimensionCreatorBlockEntity::new, DIMENSION_CREATOR.get()));
    @SuppressWarnings("DataFlowIssue")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MatterPrinterBlockEntity>> PRINTER_ENTITY =
            BLOCK_ENTITIES.register("matter_printer", () -> new BlockEntityType<>(MatterPrinterBlockEntity::new, MATTER_PRINTER.get()));
    @SuppressWarnings("DataFlowIssue")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ZoneProjectorBlockEntity>> PROJECTOR_ENTITY =
            BLOCK_ENTITIES.register("zone_projector", () -> new BlockEntityType<>(ZoneProjectorBlockEntity::new, ZONE_PROJECTOR.get()));

    /**
     * IMenuTypeExtension.create uses the buffer constructors, so client menus read the position
     * that the server writes when it opens the screen.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<GatewayMenu>> GATEWAY_MENU =
            MENUS.register("gateway", () -> IMenuTypeExtension.create(GatewayMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<DimensionCreatorMenu>> CREATOR_MENU =
            MENUS.register("dimension_creator", () -> IMenuTypeExtension.create(DimensionCreatorMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<MatterPrinterMenu>> PRINTER_MENU =
            MENUS.register("matter_printer", () -> IMenuTypeExtension.create(MatterPrinterMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<ZoneProjectorMenu>> PROJECTOR_MENU =
            MENUS.register("zone_projector", () -> IMenuTypeExtension.create(ZoneProjectorMenu::new));

    /**
     * The registers are bound first, then the listeners are added; the capability and creative-tab
     * events fire on the mod bus.
     */
    public RealityContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        bus.addListener(RealityContent::capabilities);
        bus.addListener(RealityContent::creative);
        // Mob spawn checks are game events, so this listener goes on NeoForge.EVENT_BUS rather
        // than the mod bus.
        NeoForge.EVENT_BUS.addListener(RealityContent::zoneSpawns);
    }

    /** Projectors that have projected; each is asked whether its zone keeps a mob from spawning. */
    static final Set<ZoneProjectorBlockEntity> PROJECTORS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** A spawn inside a projecting zone with "no spawns" on fails. */
    private static void zoneSpawns(MobSpawnEvent.PositionCheck event) {
        // Rounds the spawn's double coordinates down to the block that contains them.
        BlockPos at = BlockPos.containing(event.getX(), event.getY(), event.getZ());
        // Iterates over a copy, so the synchronized set is not walked while a ticking projector
        // adds itself. The weak keys let projectors that are no longer referenced drop out, and
        // the isRemoved check skips ones removed but not yet collected.
        for (ZoneProjectorBlockEntity projector : List.copyOf(PROJECTORS)) {
            // A projector counts only in the spawn's own level; the first one that blocks fails
            // the spawn, and the search stops there.
            if (!projector.isRemoved() && projector.getLevel() == event.getLevel().getLevel() && projector.blocksSpawnAt(at)) {
                event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
                return;
            }
        }
    }

    /**
     * Each machine gives its power node only on the back side, where powerTerminal returns its
     * store and null elsewhere, and gives itself as a device on every side.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(ElectricityCapabilities.NODE, GATEWAY_ENTITY.get(), (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, GATEWAY_ENTITY.get(), (be, side) -> be);
        event.registerBlockEntity(ElectricityCapabilities.NODE, CREATOR_ENTITY.get(), (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, CREATOR_ENTITY.get(), (be, side) -> be);
        event.registerBlockEntity(ElectricityCapabilities.NODE, PRINTER_ENTITY.get(), (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, PRINTER_ENTITY.get(), (be, side) -> be);
        event.registerBlockEntity(ElectricityCapabilities.NODE, PROJECTOR_ENTITY.get(), (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, PROJECTOR_ENTITY.get(), (be, side) -> be);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every tab other than the mod's own is skipped.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(GATEWAY_ITEM);
        event.accept(DIMENSION_CREATOR_ITEM);
        event.accept(MATTER_PRINTER_ITEM);
        event.accept(ZONE_PROJECTOR_ITEM);
        // The cores are added in list order, which is tier order starting at 1.
        for (DeferredItem<WorldCoreItem> core : WORLD_CORES) event.accept(core);
    }
}
