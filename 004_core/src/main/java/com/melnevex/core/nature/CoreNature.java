/*
 * Registers the rubber tree's log, leaves and sapling, a block item for each, and the raw latex
 * and rubber items, all under the melnevex_core namespace. The static fields only declare deferred
 * entries. The constructor attaches both registers to the mod event bus so those entries get
 * created during registration, then hooks a listener that lists all five items in the Melnevex
 * creative tab. The sapling's tree is referenced by configured-feature key and is resolved when
 * the sapling grows, not built here.
 */
package com.melnevex.core.nature;

import com.melnevex.core.CoreCreativeTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Natural resources: the rubber tree, its latex and rubber.
 */
@Mod("melnevex_core")
public final class CoreNature {
    /**
     * Blocks and items share one namespace, and their handles only resolve once the constructor
     * has registered these registers on the bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_core");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_core");

    /** The tappable log. */
    public static final DeferredBlock<RubberLogBlock> RUBBER_LOG = BLOCKS.registerBlock(
            "rubber_log",
            RubberLogBlock::new,
            () -> BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD)
    );

    /** The leaves. {@code randomTicks} so decay runs. */
    public static final DeferredBlock<LeavesBlock> RUBBER_LEAVES = BLOCKS.registerBlock(
            "rubber_leaves",
            props -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), props),
            () -> BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion().sound(SoundType.GRASS)
    );

    /** Key of the tree feature the sapling grows into. */
    private static final ResourceKey<ConfiguredFeature<?, ?>> RUBBER_TREE =
            ResourceKey.create(Registries.CONFIGURED_FEATURE, Identifier.fromNamespaceAndPath("melnevex_core", "rubber_tree"));

    /**
     * The non-empty tree choices all name RUBBER_TREE, and the two other weighted lists are left
     * empty, so a rubber sapling has one tree to grow.
     */
    private static final TreeGrower RUBBER_GROWER = new TreeGrower(
            "melnevex_rubber",
            WeightedList.of(RUBBER_TREE),
            WeightedList.of(),
            WeightedList.of(),
            RUBBER_TREE
    );

    /** The sapling that grows a rubber tree. */
    public static final DeferredBlock<SaplingBlock> RUBBER_SAPLING = BLOCKS.registerBlock(
            "rubber_sapling",
            props -> new SaplingBlock(RUBBER_GROWER, props),
            () -> BlockBehaviour.Properties.of().noCollision().randomTicks().instabreak().sound(SoundType.GRASS)
    );

    /**
     * Each block item takes its registry name from its block, so the log, leaves and sapling can
     * be held and placed.
     */
    public static final DeferredItem<BlockItem> RUBBER_LOG_ITEM = ITEMS.registerSimpleBlockItem(RUBBER_LOG);
    public static final DeferredItem<BlockItem> RUBBER_LEAVES_ITEM = ITEMS.registerSimpleBlockItem(RUBBER_LEAVES);
    public static final DeferredItem<BlockItem> RUBBER_SAPLING_ITEM = ITEMS.registerSimpleBlockItem(RUBBER_SAPLING);

    /** Fresh latex, as tapped from a rubber log. */
    public static final DeferredItem<Item> RAW_LATEX = ITEMS.registerSimpleItem("raw_latex");

    /** Cured rubber. */
    public static final DeferredItem<Item> RUBBER = ITEMS.registerSimpleItem("rubber");

    /**
     * NeoForge passes the mod event bus to this constructor. Both registers must be attached here
     * before registration runs, or none of the entries above will exist.
     */
    public CoreNature(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        modEventBus.addListener(CoreNature::creativeItems);
    }

    /**
     * This listener runs once for every creative tab being built.
     */
    private static void creativeItems(BuildCreativeModeTabContentsEvent event) {
        // The identity comparison of tab keys limits the entries to the Melnevex tab. Every other
        // tab is left unchanged.
        if (event.getTabKey() == CoreCreativeTabs.MELNEVEX.getKey()) {
            event.accept(RUBBER_LOG_ITEM);
            event.accept(RUBBER_LEAVES_ITEM);
            event.accept(RUBBER_SAPLING_ITEM);
            // Plain items are passed as their deferred handles, the same way as the block items.
            event.accept(RAW_LATEX);
            event.accept(RUBBER);
        }
    }
}
