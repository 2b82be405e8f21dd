/*
 * Registers the Sleep Loom block, its block item and the Dream Thread item under melnevex_magic.
 * register attaches both deferred registers to the mod bus and adds two listeners. One listener
 * puts the loom and the thread into the Melnevex creative tab. The other adds the loom to the
 * shared practice block entity type.
 */
package com.melnevex.magic.school.oneiromancy;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The Oneiromancy school's content: the Sleep Loom and the Dream Thread it weaves. */
public final class OneiroContent {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");

    public static final DeferredItem<Item> DREAM_THREAD = ITEMS.registerSimpleItem("dream_thread",
            () -> new Item.Properties().rarity(Rarity.UNCOMMON));

    public static final DeferredBlock<SleepLoomBlock> SLEEP_LOOM = BLOCKS.registerBlock("sleep_loom",
            SleepLoomBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOL)
                    .strength(0.8f).sound(SoundType.WOOL).noOcclusion()
                    .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 4 : 0));

    public static final DeferredItem<BlockItem> SLEEP_LOOM_ITEM = ITEMS.registerSimpleBlockItem(SLEEP_LOOM);

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(OneiroContent::creative);
        modBus.addListener(OneiroContent::practiceEntity);
    }

    /** The loom shares the one practice block entity type. */
    private static void practiceEntity(BlockEntityTypeAddBlocksEvent event) {
        // Adds the loom to the practice entity type's valid blocks, so that type accepts a block
        // entity on the loom.
        event.modify(ElementsContent.PRACTICE_ENTITY.get(), SLEEP_LOOM.get());
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is ignored, so the loom and thread appear only in the Melnevex tab.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(SLEEP_LOOM_ITEM.get());
        event.accept(DREAM_THREAD.get());
    }

    private OneiroContent() {}
}
