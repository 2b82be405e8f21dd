/*
 * Declares the logistics blocks, their block items, block entities, menus and a persistent fluid
 * data component through deferred registers held in static fields. The mod constructor attaches
 * each register to the mod event bus and subscribes two listeners. One listener maps each block
 * entity type to its item, fluid, electric-node and bus-device capabilities. The other adds the
 * six block items to a single creative tab. Block entity suppliers call the deferred blocks'
 * get(), so they depend on NeoForge filling the block registry before building block entity types.
 */
package com.melnevex.tech.logistics;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** All logistics registry entries. */
@Mod("melnevex_tech")
public final class LogisticsContent {
    /**
     * Every register here uses the same namespace string, so ids such as "item_pipe_1" resolve to
     * melnevex_tech:item_pipe_1; changing it renames every entry and orphans saved blocks and
     * items.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    /**
     * Each register only records suppliers here; nothing reaches the game registries until the
     * constructor hands the register to the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_tech");

    /** A tank's retained fluid. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SimpleFluidContent>> TANK_FLUID =
            COMPONENTS.registerComponentType("tank_fluid", b -> b
                    .persistent(SimpleFluidContent.CODEC)
                    .networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    // -- Blocks.

    public static final DeferredBlock<ItemPipeBlock> ITEM_PIPE_1 = BLOCKS.registerBlock("item_pipe_1",
            p -> new ItemPipeBlock(1, p),
            () -> BlockBehaviour.Properties.of()
                    .strength(0.8f).sound(SoundType.COPPER).noOcclusion());
    /**
     * registerSimpleBlockItem reuses the block's id, so the item is also "item_pipe_1" and places
     * that block.
     */
    public static final DeferredItem<BlockItem> ITEM_PIPE_1_ITEM = ITEMS.registerSimpleBlockItem(ITEM_PIPE_1);

    /**
     * The light function reads ItemTankBlock.ONLINE from the block state, so that property must be
     * in the block's state definition or getValue throws. An online tank glows at level 3 and an
     * offline one at 0.
     */
    public static final DeferredBlock<ItemTankBlock> ITEM_TANK_1 = BLOCKS.registerBlock("item_tank_1",
            p -> new ItemTankBlock(1, p),
            () -> BlockBehaviour.Properties.of()
                    .strength(2.5f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(ItemTankBlock.ONLINE) ? 3 : 0));
    public static final DeferredItem<BlockItem> ITEM_TANK_1_ITEM = ITEMS.registerSimpleBlockItem(ITEM_TANK_1);

    public static final DeferredBlock<FluidTankBlock> FLUID_TANK_1 = BLOCKS.registerBlock("fluid_tank_1",
            p -> new FluidTankBlock(1, p),
            () -> BlockBehaviour.Properties.of()
                    .strength(2.5f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(FluidTankBlock.ONLINE) ? 3 : 0));
    public static final DeferredItem<BlockItem> FLUID_TANK_1_ITEM = ITEMS.registerSimpleBlockItem(FLUID_TANK_1);

    /**
     * The light level comes from the furnace LIT property: 4 when lit, 0 otherwise.
     * FluidControllerBlock's state definition must therefore include LIT.
     */
    public static final DeferredBlock<FluidControllerBlock> FLUID_CONTROLLER_1 = BLOCKS.registerBlock("fluid_controller_1",
            p -> new FluidControllerBlock(1, p),
            () -> BlockBehaviour.Properties.of()
                    .strength(3.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0));
    public static final DeferredItem<BlockItem> FLUID_CONTROLLER_1_ITEM = ITEMS.registerSimpleBlockItem(FLUID_CONTROLLER_1);

    /**
     * Like the fluid controller, this block reads AbstractFurnaceBlock.LIT for its light level.
     */
    public static final DeferredBlock<ItemControllerBlock> ITEM_CONTROLLER_1 = BLOCKS.registerBlock("item_controller_1",
            p -> new ItemControllerBlock(1, p),
            () -> BlockBehaviour.Properties.of()
                    .strength(3.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0));
    public static final DeferredItem<BlockItem> ITEM_CONTROLLER_1_ITEM = ITEMS.registerSimpleBlockItem(ITEM_CONTROLLER_1);

    /**
     * The assembler uses the same LIT-driven light and the same 3.0 strength as the two
     * controllers.
     */
    public static final DeferredBlock<AssemblerBlock> ASSEMBLER_1 = BLOCKS.registerBlock("assembler_1",
            p -> new AssemblerBlock(1, p),
            () -> BlockBehaviour.Properties.of()
                    .strength(3.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 4 : 0));
    public static final DeferredItem<BlockItem> ASSEMBLER_1_ITEM = ITEMS.registerSimpleBlockItem(ASSEMBLER_1);

    // -- Block entities.

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ItemTankBlockEntity>> TANK_ENTITY =
            BLOCK_ENTITIES.register("item_tank", () -> new BlockEntityType<>(
                    ItemTankBlockEntity::new, new Block[]{ITEM_TANK_1.get()}));

    /**
     * Each block entity type lists only its tier-1 block as valid. A block that is not in the
     * array cannot host this entity type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ItemControllerBlockEntity>> CONTROLLER_ENTITY =
            BLOCK_ENTITIES.register("item_controller", () -> new BlockEntityType<>(
                    ItemControllerBlockEntity::new, new Block[]{ITEM_CONTROLLER_1.get()}));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FluidTankBlockEntity>> FLUID_TANK_ENTITY =
            BLOCK_ENTITIES.register("fluid_tank", () -> new BlockEntityType<>(
                    FluidTankBlockEntity::new, new Block[]{FLUID_TANK_1.get()}));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FluidControllerBlockEntity>> FLUID_CONTROLLER_ENTITY =
            BLOCK_ENTITIES.register("fluid_controller", () -> new BlockEntityType<>(
                    FluidControllerBlockEntity::new, new Block[]{FLUID_CONTROLLER_1.get()}));

    /**
     * The supplier runs only when the block entity registry is populated, which is why
     * ASSEMBLER_1.get() is safe inside it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AssemblerBlockEntity>> ASSEMBLER_ENTITY =
            BLOCK_ENTITIES.register("assembler", () -> new BlockEntityType<>(
                    AssemblerBlockEntity::new, new Block[]{ASSEMBLER_1.get()}));

    // -- Menus.

    public static final DeferredHolder<MenuType<?>, MenuType<ItemTankMenu>> TANK_MENU =
            MENUS.register("item_tank", () -> IMenuTypeExtension.create(ItemTankMenu::new));

    /**
     * Menu ids repeat the block entity ids, such as "item_controller". This causes no clash
     * because they live in separate registries.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ItemControllerMenu>> CONTROLLER_MENU =
            MENUS.register("item_controller", () -> IMenuTypeExtension.create(ItemControllerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<FluidTankMenu>> FLUID_TANK_MENU =
            MENUS.register("fluid_tank", () -> IMenuTypeExtension.create(FluidTankMenu::new));

    /**
     * This menu type builds ItemControllerMenu through its fluid factory. The fluid controller
     * therefore reuses the item controller's screen class under its own menu type.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ItemControllerMenu>> FLUID_CONTROLLER_MENU =
            MENUS.register("fluid_controller", () -> IMenuTypeExtension.create(ItemControllerMenu::fluid));

    public static final DeferredHolder<MenuType<?>, MenuType<AssemblerMenu>> ASSEMBLER_MENU =
            MENUS.register("assembler", () -> IMenuTypeExtension.create(AssemblerMenu::new));

    /**
     * NeoForge passes the mod event bus to this constructor. Registers attached after their
     * registry event has fired would never be populated.
     */
    public LogisticsContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        COMPONENTS.register(bus);
        bus.addListener(LogisticsContent::capabilities);
        bus.addListener(LogisticsContent::creative);
    }

    /**
     * Each provider is called per lookup with the queried side. Whatever the block entity returns
     * for that side is what pipes, cables and bus devices see.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Item access goes through the tank block entity's items(side). A TankGroup-backed view
        // would present an empty handler while the group is offline.
        event.registerBlockEntity(Capabilities.Item.BLOCK, TANK_ENTITY.get(),
                (be, side) -> be.items(side));
        // The tank exposes its own electric terminal on every side.
        event.registerBlockEntity(ElectricityCapabilities.NODE, TANK_ENTITY.get(),
                (be, side) -> be.terminal);
        // Unlike the tank, the controller chooses its power terminal by side, so different faces
        // can expose different nodes or none.
        event.registerBlockEntity(ElectricityCapabilities.NODE, CONTROLLER_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        // The controller itself is the bus device.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, CONTROLLER_ENTITY.get(), (be, side) -> be);

        // Fluid tanks expose fluids(side) for fluid access, mirroring the item tank registration
        // above.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, FLUID_TANK_ENTITY.get(),
                (be, side) -> be.fluids(side));
        // As with the item tank, one terminal field serves every side of the fluid tank.
        event.registerBlockEntity(ElectricityCapabilities.NODE, FLUID_TANK_ENTITY.get(),
                (be, side) -> be.terminal);
        event.registerBlockEntity(ElectricityCapabilities.NODE, FLUID_CONTROLLER_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        // The fluid controller registers as a bus device the same way as the item controller,
        // returning itself.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, FLUID_CONTROLLER_ENTITY.get(), (be, side) -> be);

        // The assembler registers no item or fluid capability, only power by side and the bus
        // device.
        event.registerBlockEntity(ElectricityCapabilities.NODE, ASSEMBLER_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, ASSEMBLER_ENTITY.get(), (be, side) -> be);
    }

    /**
     * Called once for every creative tab being built.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // The creative event fires once per tab; anything other than the MELNEVEX tab is skipped
        // so the items appear in that tab alone.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        // Accept order sets display order: pipe, item tank, item controller, fluid tank, fluid
        // controller, assembler. This differs from the declaration order above.
        event.accept(ITEM_PIPE_1_ITEM);
        event.accept(ITEM_TANK_1_ITEM);
        event.accept(ITEM_CONTROLLER_1_ITEM);
        event.accept(FLUID_TANK_1_ITEM);
        event.accept(FLUID_CONTROLLER_1_ITEM);
        // Six block items are added in total.
        event.accept(ASSEMBLER_1_ITEM);
    }
}
