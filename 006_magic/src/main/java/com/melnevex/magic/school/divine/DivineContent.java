/*
 * Registers a stone shrine block for each of the four powers, a block item for each, and the
 * prayer beads, then lists them all in the mod's creative tab. Static initialisation runs in
 * textual order, so the shrine holders exist before SHRINES collects them, and shrineOf depends on
 * that list following Power's ordinal order.
 */
package com.melnevex.magic.school.divine;

import com.melnevex.core.CoreCreativeTabs;

import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The divine school's registered content: a shrine for each of the four powers, and the
 * prayer beads.
 */
public final class DivineContent {

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_magic");

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_magic");

    public static final DeferredBlock<ShrineBlock> HEARTH_SHRINE = shrine(Power.HEARTH);
    public static final DeferredBlock<ShrineBlock> HERD_SHRINE = shrine(Power.HERD);
    public static final DeferredBlock<ShrineBlock> ROAD_SHRINE = shrine(Power.ROAD);
    public static final DeferredBlock<ShrineBlock> REST_SHRINE = shrine(Power.REST);

    private static DeferredBlock<ShrineBlock> shrine(Power power) {
        // The block id is the power's id plus "_shrine"; the shrine glows at light 12 when its
        // HALLOWED property is set and at 6 otherwise, with 2 hardness and 6 blast resistance.
        return BLOCKS.registerBlock(power.id() + "_shrine", props -> new ShrineBlock(props, power),
                () -> BlockBehaviour.Properties.of()
                        .mapColor(MapColor.STONE)
                        .requiresCorrectToolForDrops()
                        .strength(2f, 6f)
                        .sound(SoundType.STONE)
                        .lightLevel(s -> s.getValue(ShrineBlock.HALLOWED) ? 12 : 6));
    }

    /** The shrine block of a power; the index is the power's ordinal by construction. */
    public static DeferredBlock<ShrineBlock> shrineOf(Power power) {
        // Indexes by ordinal, so SHRINES must list the powers in the same order as Power declares
        // them.
        return SHRINES.get(power.ordinal());
    }

    /**
     * Declared after the four shrine fields, so it collects holders that are already initialised.
     */
    public static final List<DeferredBlock<ShrineBlock>> SHRINES =
            List.of(HEARTH_SHRINE, HERD_SHRINE, ROAD_SHRINE, REST_SHRINE);

    /**
     * Each block item takes its block's registry name.
     */
    public static final DeferredItem<BlockItem> HEARTH_SHRINE_ITEM = ITEMS.registerSimpleBlockItem(HEARTH_SHRINE);
    public static final DeferredItem<BlockItem> HERD_SHRINE_ITEM = ITEMS.registerSimpleBlockItem(HERD_SHRINE);
    public static final DeferredItem<BlockItem> ROAD_SHRINE_ITEM = ITEMS.registerSimpleBlockItem(ROAD_SHRINE);
    public static final DeferredItem<BlockItem> REST_SHRINE_ITEM = ITEMS.registerSimpleBlockItem(REST_SHRINE);

    /**
     * Prayer beads never stack past one.
     */
    public static final DeferredItem<PrayerBeadsItem> PRAYER_BEADS = ITEMS.registerItem(
            "prayer_beads", PrayerBeadsItem::new, () -> new Item.Properties().stacksTo(1));

    /**
     * Both registers must be attached to the mod bus before any holder above resolves.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(DivineContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the Melnevex tab is filled: the shrines in power order, then the beads.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        for (DeferredBlock<ShrineBlock> shrine : SHRINES) event.accept(shrine.get().asItem());
        event.accept(PRAYER_BEADS.get());
    }

    private DivineContent() {
    }
}
