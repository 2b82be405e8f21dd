/*
 * Mod entry point that registers the balance lift's content under the melnevex_tech namespace:
 * tiered head blocks and items, the head block entity, the car item and entity, and the head's
 * menu. Static fields add entries to deferred registers when the class loads, and the constructor
 * then attaches those registers to the mod event bus so the entries are created during
 * registration. The constructor also hooks a fluid capability for head block entities, adds the
 * heads and car to the mod's creative tab, and installs the game tests on the same bus.
 */
package com.melnevex.tech.travel.waterlift;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.travel.lift.LiftCarItem;
import com.melnevex.tech.travel.lift.LiftKind;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the balance lift's blocks, items, entities, and menu. */

@Mod("melnevex_tech")
public final class BalanceContent {

    /**
     * Entries are added by the static initialisers below, which run before the constructor
     * attaches these registers to the bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("melnevex_tech");

    /** One head block per tier, from T2 to T3. */
    public static final TierFamily<BalanceTier, BalanceHeadBlock> HEADS =
            TierFamily.builder(
                            Identifier.fromNamespaceAndPath("melnevex_tech", "balance_head"), BalanceTier.TABLE)
                    .register(
                            BLOCKS,
                            ITEMS,
                            Tier.T2,
                            Tier.T3,
                            BalanceHeadBlock::new,
                            () -> BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.METAL)
                                    .strength(3.5F)
                                    .requiresCorrectToolForDrops()
                                    .sound(SoundType.METAL))
                    .build();

    /**
     * The supplier runs during registration, after the blocks exist, so the type is valid for
     * every head block in HEADS.
     */
    public static final DeferredHolder<
                    BlockEntityType<?>, BlockEntityType<BalanceHeadBlockEntity>>
            HEAD_ENTITY = BLOCK_ENTITIES.register(
                    "balance_head",
                    () -> new BlockEntityType<>(BalanceHeadBlockEntity::new, HEADS.blockArray()));


    /**
     * The item places a BALANCE-kind car at tier T2; stacks are capped at 2.
     */
    public static final DeferredItem<LiftCarItem> CAR_ITEM =
            ITEMS.registerItem(
                    "balance_car",
                    p -> new LiftCarItem(LiftKind.BALANCE, Tier.T2, p),
                    p -> p.stacksTo(2));

    /**
     * The car is 1.0 wide and 0.1875 tall, tracked within a range of 10, and its position is sent
     * to clients every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BalanceCar>> BALANCE_CAR =
            ENTITIES.registerEntityType(
                    "balance_car",
                    BalanceCar::new,
                    MobCategory.MISC,
                    b -> b.sized(1.0F, 0.1875F).clientTrackingRange(10).updateInterval(1));

    /**
     * The menu type's client factory also receives extra data sent when the menu opens.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BalanceMenu>> MENU =
            MENUS.register("balance_head", () -> IMenuTypeExtension.create(BalanceMenu::new));

    /**
     * NeoForge passes the mod's event bus to this constructor.
     */
    public BalanceContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        ENTITIES.register(bus);
        bus.addListener(BalanceContent::capabilities);
        bus.addListener(BalanceContent::creative);
        BalanceGameTests.install(bus);
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Fluid handlers on head block entities come from the head's own fluids(side), so it
        // decides what each face exposes.
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                HEAD_ENTITY.get(),
                (blockEntity, side) -> blockEntity.fluids(side));
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Compares keys by reference; every other tab returns early.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) {
            return;
        }
        for (Tier tier : HEADS.tiers()) {
            // Throws if any tier listed by the family has no item.
            event.accept(HEADS.item(tier).orElseThrow().get());
        }
        // The car item goes after all the heads, in tier order.
        event.accept(CAR_ITEM.get());
    }
}
