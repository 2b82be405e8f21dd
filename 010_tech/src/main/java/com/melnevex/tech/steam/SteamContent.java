/*
 * Registers the steam machines, the fluid pipe, their block items, block entity types and menus,
 * and the steam fluid, all under one mod namespace. The mod loader builds this class with the mod
 * event bus. The constructor attaches every deferred register to that bus and adds listeners for
 * capability registration and the creative tab. Holders are filled in only once registration runs,
 * so the suppliers here call get on other holders lazily rather than when the class loads. The
 * order of the static fields matters, because the item registrations read block holder fields that
 * must already be set.
 */
package com.melnevex.tech.steam;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Steam power: the water pump, the boiler, the turbine, the fluid pipe, and steam itself. */
@Mod("melnevex_tech")
public final class SteamContent {
    /**
     * Entries added to these registers exist in the game only after each one is registered to the
     * mod bus in the constructor.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(Registries.FLUID, "melnevex_tech");

    /** Steam: a gas, carried only in pipes and tanks, never placed as a block. */
    public static final DeferredHolder<Fluid, Fluid> STEAM = FLUIDS.register("steam", Steam::new);

    /**
     * All three machines use the same block class and differ only by Kind. They share the metal
     * properties.
     */
    public static final DeferredBlock<SteamMachineBlock> WATER_PUMP_1 = BLOCKS.registerBlock("water_pump_1",
            p -> new SteamMachineBlock(SteamMachineBlock.Kind.PUMP, p), SteamContent::metal);
    public static final DeferredBlock<SteamMachineBlock> BOILER_1 = BLOCKS.registerBlock("boiler_1",
            p -> new SteamMachineBlock(SteamMachineBlock.Kind.BOILER, p), SteamContent::metal);
    public static final DeferredBlock<SteamMachineBlock> STEAM_TURBINE_1 = BLOCKS.registerBlock("steam_turbine_1",
            p -> new SteamMachineBlock(SteamMachineBlock.Kind.TURBINE, p), SteamContent::metal);
    /**
     * noOcclusion is set because the pipe's shape does not fill its whole cube.
     */
    public static final DeferredBlock<FluidPipeBlock> FLUID_PIPE_1 = BLOCKS.registerBlock("fluid_pipe_1",
            FluidPipeBlock::new, () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(1.5f).sound(SoundType.COPPER).noOcclusion());

    static {
        // This static block runs in textual order, after the block fields above are set. Placed
        // above them, it would hand null holders to registerSimpleBlockItem.
        ITEMS.registerSimpleBlockItem(WATER_PUMP_1);
        ITEMS.registerSimpleBlockItem(BOILER_1);
        ITEMS.registerSimpleBlockItem(STEAM_TURBINE_1);
        ITEMS.registerSimpleBlockItem(FLUID_PIPE_1);
    }

    /**
     * The suppliers run during registration, when the blocks exist. Each block entity type is
     * valid for its one block only.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WaterPumpBlockEntity>> PUMP_ENTITY =
            BLOCK_ENTITIES.register("water_pump", () -> new BlockEntityType<>(WaterPumpBlockEntity::new, WATER_PUMP_1.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BoilerBlockEntity>> BOILER_ENTITY =
            BLOCK_ENTITIES.register("boiler", () -> new BlockEntityType<>(BoilerBlockEntity::new, BOILER_1.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SteamTurbineBlockEntity>> TURBINE_ENTITY =
            BLOCK_ENTITIES.register("steam_turbine",
                    () -> new BlockEntityType<>(SteamTurbineBlockEntity::new, STEAM_TURBINE_1.get()));

    /**
     * The client-side factory reads its own menu type back from the holder, which is set by the
     * time the lambda runs. It uses SteamMenu's buffer constructor, whose data slots are filled in
     * by sync.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SteamMenu>> PUMP_MENU = MENUS.register("water_pump",
            () -> IMenuTypeExtension.create((id, inv, buf) -> new SteamMenu(SteamContent.PUMP_MENU.get(), id, inv, buf)));
    public static final DeferredHolder<MenuType<?>, MenuType<SteamMenu>> BOILER_MENU = MENUS.register("boiler",
            () -> IMenuTypeExtension.create((id, inv, buf) -> new SteamMenu(SteamContent.BOILER_MENU.get(), id, inv, buf)));
    public static final DeferredHolder<MenuType<?>, MenuType<SteamMenu>> TURBINE_MENU = MENUS.register("steam_turbine",
            () -> IMenuTypeExtension.create((id, inv, buf) -> new SteamMenu(SteamContent.TURBINE_MENU.get(), id, inv, buf)));

    public SteamContent(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        FLUIDS.register(modBus);
        modBus.addListener(SteamContent::capabilities);
        modBus.addListener(SteamContent::creative);
    }

    /**
     * The drops need the correct tool, as requiresCorrectToolForDrops sets.
     */
    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.5f).requiresCorrectToolForDrops()
                .sound(SoundType.METAL);
    }

    /**
     * Each fluid capability hands the lookup to the block entity's own fluids(side). The boiler's
     * answer is its water tank on every side.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, PUMP_ENTITY.get(), (be, side) -> be.fluids(side));
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, BOILER_ENTITY.get(), (be, side) -> be.fluids(side));
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, TURBINE_ENTITY.get(), (be, side) -> be.fluids(side));
        // The turbine alone also exposes itself as an electricity node and as a device.
        event.registerBlockEntity(ElectricityCapabilities.NODE, TURBINE_ENTITY.get(), (be, side) -> be);
        event.registerBlockEntity(DeviceCapabilities.DEVICE, TURBINE_ENTITY.get(), (be, side) -> be);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Tabs other than the mod's own tab are skipped.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(WATER_PUMP_1.get());
        event.accept(BOILER_1.get());
        event.accept(STEAM_TURBINE_1.get());
        event.accept(FLUID_PIPE_1.get());
    }

    /** Steam as a fluid: it has no source or flowing block and is never placed in the world. */
    public static final class Steam extends Fluid {
        @Override
        public Item getBucket() {
            return Items.AIR;
        }

        @Override
        protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid,
                Direction direction) {
            // Any fluid may replace steam wherever a steam fluid state would be.
            return true;
        }

        @Override
        protected Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
            // With no flow, nothing pushes entities or items.
            return Vec3.ZERO;
        }

        @Override
        public int getTickDelay(LevelReader level) {
            // With no tick delay, steam never schedules fluid updates.
            return 0;
        }

        @Override
        protected float getExplosionResistance() {
            return 0.0f;
        }

        /**
         * Steam has no height, so nothing is drawn and nothing is touched.
         */
        @Override
        public float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
            return 0.0f;
        }

        @Override
        public float getOwnHeight(FluidState state) {
            return 0.0f;
        }

        /**
         * Its block form is air, so placing a steam state puts no block in the world.
         */
        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return Blocks.AIR.defaultBlockState();
        }

        /**
         * Steam is never a source, so it cannot spread or be picked up.
         */
        @Override
        public boolean isSource(FluidState state) {
            return false;
        }

        @Override
        public int getAmount(FluidState state) {
            return 0;
        }

        /**
         * An empty shape means steam has no collision or outline.
         */
        @Override
        public VoxelShape getShape(FluidState state, BlockGetter level, BlockPos pos) {
            return Shapes.empty();
        }
    }
}
