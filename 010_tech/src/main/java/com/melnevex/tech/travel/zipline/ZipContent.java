/*
 * Registers the zip-line content in the melnevex_tech namespace: a two-tier anchor block family
 * with its items, one block entity type shared by all anchor blocks, and the trolley item and
 * entity. Static initialisers fill the deferred registers, which take effect only once the
 * constructor attaches them to the mod bus. The same constructor also adds the creative-tab
 * listener and installs the game tests. Field order matters, because ANCHOR_ENTITY reads ANCHORS
 * when its supplier runs.
 */
package com.melnevex.tech.travel.zipline;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod loader builds this class and hands the constructor the mod event bus.
 */
@Mod("melnevex_tech")
public final class ZipContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("melnevex_tech");

    // One anchor block as a tier family: T1 wooden, T2 copper.
    public static final TierFamily<ZipTier, ZipAnchorBlock> ANCHORS = TierFamily
            .builder(Identifier.fromNamespaceAndPath("melnevex_tech", "zip_anchor"), ZipTier.TABLE)
            .register(BLOCKS, ITEMS, Tier.T1, Tier.T1, ZipAnchorBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(2.0f).sound(SoundType.WOOD).ignitedByLava())
            .register(BLOCKS, ITEMS, Tier.T2, Tier.T2, ZipAnchorBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE).strength(3.0f).requiresCorrectToolForDrops()
                    .sound(SoundType.COPPER))
            .build();

    // One block entity type shared by every anchor tier.
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ZipAnchorBlockEntity>> ANCHOR_ENTITY =
            BLOCK_ENTITIES.register("zip_anchor", () -> new BlockEntityType<>(
                    ZipAnchorBlockEntity::new, ANCHORS.blockArray()));

    public static final DeferredItem<ZipTrolleyItem> TROLLEY_ITEM = ITEMS.registerItem(
            "zip_trolley", ZipTrolleyItem::new, props -> props.stacksTo(1));

    /**
     * The entity has a small 0.4 by 0.3 hitbox. Clients track it within 10 chunks, and an update
     * interval of 1 sends its position every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ZipTrolley>> TROLLEY = ENTITIES.registerEntityType(
            "zip_trolley", ZipTrolley::new, MobCategory.MISC,
            b -> b.sized(0.4f, 0.3f).clientTrackingRange(10).updateInterval(1));

    /**
     * Each register must join the bus before the registry events fire, or its entries are never
     * registered.
     */
    public ZipContent(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(ZipContent::creative);
        ZipGameTests.install(modBus);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        // Anchors are added in the family's tier order, followed by the trolley. orElseThrow
        // throws if a listed tier has no item.
        for (Tier tier : ANCHORS.tiers()) event.accept(ANCHORS.item(tier).orElseThrow().get());
        event.accept(TROLLEY_ITEM.get());
    }
}
