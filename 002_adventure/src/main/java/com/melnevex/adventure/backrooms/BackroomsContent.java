package com.melnevex.adventure.backrooms;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The blocks of Backrooms Level 0: the damp yellow wallpaper, the carpet, the ceiling tiles and
 * the humming fluorescent panels, each with its block item, and the states the chunk generator
 * lays down.
 */
public final class BackroomsContent {

    /**
     * Both registers share one namespace, so each block item gets the same id as its block.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_adventure");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_adventure");

    /** The hard floor under the carpet; unbreakable, so no one digs out of the level. */
    public static final DeferredBlock<Block> SUBFLOOR = BLOCKS.registerSimpleBlock("backrooms_subfloor",
            p -> p.mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F).noLootTable());
    public static final DeferredBlock<Block> WALLPAPER = BLOCKS.registerSimpleBlock("backrooms_wallpaper",
            p -> p.mapColor(MapColor.SAND).strength(1.5F, 6.0F).sound(SoundType.WOOD));
    /** Wallpaper with a brown water stain. */
    public static final DeferredBlock<Block> STAINED_WALLPAPER = BLOCKS.registerSimpleBlock("backrooms_stained_wallpaper",
            p -> p.mapColor(MapColor.TERRACOTTA_YELLOW).strength(1.5F, 6.0F).sound(SoundType.WOOD));
    /**
     * Plain carpet is also the base block of the stairs.
     */
    public static final DeferredBlock<Block> CARPET = BLOCKS.registerSimpleBlock("backrooms_carpet",
            p -> p.mapColor(MapColor.COLOR_YELLOW).strength(0.8F).sound(SoundType.WOOL));
    /** Carpet soaked through; squelches underfoot. */
    public static final DeferredBlock<Block> WET_CARPET = BLOCKS.registerSimpleBlock("backrooms_wet_carpet",
            p -> p.mapColor(MapColor.TERRACOTTA_YELLOW).strength(0.8F).sound(SoundType.WET_GRASS));
    public static final DeferredBlock<Block> CEILING = BLOCKS.registerSimpleBlock("backrooms_ceiling",
            p -> p.mapColor(MapColor.TERRACOTTA_WHITE).strength(1.0F).sound(SoundType.WOOD));
    public static final DeferredBlock<Block> STAINED_CEILING = BLOCKS.registerSimpleBlock("backrooms_stained_ceiling",
            p -> p.mapColor(MapColor.TERRACOTTA_LIGHT_GRAY).strength(1.0F).sound(SoundType.WOOD));
    /** A working fluorescent panel at full light. */
    public static final DeferredBlock<Block> FLUORESCENT = BLOCKS.registerSimpleBlock("backrooms_fluorescent_light",
            p -> p.mapColor(MapColor.SNOW).strength(0.6F).sound(SoundType.GLASS).lightLevel(s -> 15));
    /** A failing panel, flickering at half light. */
    public static final DeferredBlock<Block> FLUORESCENT_DIM = BLOCKS.registerSimpleBlock("backrooms_fluorescent_light_dim",
            p -> p.mapColor(MapColor.SNOW).strength(0.6F).sound(SoundType.GLASS).lightLevel(s -> 8));
    /** A dead panel. */
    public static final DeferredBlock<Block> FLUORESCENT_OFF = BLOCKS.registerSimpleBlock("backrooms_fluorescent_light_off",
            p -> p.mapColor(MapColor.COLOR_GRAY).strength(0.6F).sound(SoundType.GLASS));
    /** Carpeted stairs of the stairwells between floors. */
    public static final DeferredBlock<StairBlock> STAIRS = BLOCKS.registerBlock("backrooms_stairs",
            p -> new StairBlock(CARPET.get().defaultBlockState(), p),
            p -> p.mapColor(MapColor.COLOR_YELLOW).strength(0.8F).sound(SoundType.WOOL));

    /** Every block above, each with a block item of the same name. */
    private static final List<DeferredBlock<? extends Block>> ALL = List.of(SUBFLOOR, WALLPAPER, STAINED_WALLPAPER,
            CARPET, WET_CARPET, CEILING, STAINED_CEILING, FLUORESCENT, FLUORESCENT_DIM, FLUORESCENT_OFF, STAIRS);

    static {
        // This runs at class initialisation, so ALL must stay declared above this block. A block
        // left out of ALL gets no item.
        for (DeferredBlock<? extends Block> block : ALL) {
            ITEMS.registerSimpleBlockItem(block);
        }
    }

    /**
     * Both registers must go on the mod bus during mod construction, before the registries fill.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /**
     * These state getters hold only after the block registry has filled; before that, the deferred
     * holders are unbound.
     */
    public static BlockState subfloor() {
        return SUBFLOOR.get().defaultBlockState();
    }

    public static BlockState wallpaper(boolean stained) {
        return (stained ? STAINED_WALLPAPER : WALLPAPER).get().defaultBlockState();
    }

    public static BlockState carpet(boolean wet) {
        return (wet ? WET_CARPET : CARPET).get().defaultBlockState();
    }

    public static BlockState ceiling(boolean stained) {
        return (stained ? STAINED_CEILING : CEILING).get().defaultBlockState();
    }

    public static BlockState fluorescentOn() {
        return FLUORESCENT.get().defaultBlockState();
    }

    public static BlockState fluorescentDim() {
        return FLUORESCENT_DIM.get().defaultBlockState();
    }

    public static BlockState fluorescentOff() {
        return FLUORESCENT_OFF.get().defaultBlockState();
    }

    /** A stair step whose high side faces {@code facing}. */
    public static BlockState stairsFacing(Direction facing) {
        // FACING takes horizontal directions only. UP or DOWN makes setValue throw.
        return STAIRS.get().defaultBlockState().setValue(StairBlock.FACING, facing);
    }

    private BackroomsContent() {
    }
}
