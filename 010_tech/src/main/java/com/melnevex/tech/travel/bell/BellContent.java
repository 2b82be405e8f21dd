/*
 * Registers the bell content under the melnevex_tech namespace: block, item and entity deferred
 * registers, the bellows pump tier family built from BellowsTier.TABLE, the bell item that stacks
 * to one, and the bell entity type. The static fields queue their entries when the class loads.
 * The constructor then binds the three registers to the mod bus, adds the creative tab listener,
 * and starts DivingBells and the bell game tests.
 */
package com.melnevex.tech.travel.bell;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.travel.lift.LiftCarItem;
import com.melnevex.tech.travel.lift.LiftKind;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The bellows pump tiers and the diving bell itself.
 */
@Mod("melnevex_tech")
public final class BellContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    /**
     * All three registers use one namespace, so every entry id here is melnevex_tech plus its
     * path.
     */
    public static final DeferredRegister.Entities ENTITIES =
            DeferredRegister.createEntities("melnevex_tech");

    /**
     * Each pump tier block is made by BellowsPumpBlock::new from wood-sounding properties with 2.5
     * strength that lava can ignite. The family is handed both registers above.
     */
    public static final TierFamily<BellowsTier, BellowsPumpBlock> PUMPS = TierFamily.builder(
                    Identifier.fromNamespaceAndPath("melnevex_tech", "bellows_pump"), BellowsTier.TABLE)
            .register(BLOCKS, ITEMS, Tier.T2, Tier.T2, BellowsPumpBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_ORANGE)
                            .strength(2.5f)
                            .sound(SoundType.WOOD)
                            .ignitedByLava())
            .build();

    /** The bell is a T2 lift car that stacks to one. */
    public static final DeferredItem<LiftCarItem> BELL_ITEM = ITEMS.registerItem("diving_bell",
            p -> new LiftCarItem(LiftKind.BELL, Tier.T2, p),
            p -> p.stacksTo(1));

    /**
     * The entity box is 1.0 wide and 0.1875 high, the same figure as BellAir.GRATING. Position
     * updates go to clients within 10 chunks every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DivingBell>> DIVING_BELL =
            ENTITIES.registerEntityType("diving_bell", DivingBell::new, MobCategory.MISC,
                    b -> b.sized(1.0f, 0.1875f).clientTrackingRange(10).updateInterval(1));

    public BellContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        bus.addListener(BellContent::creative);
        DivingBells.install();
        BellGameTests.install(bus);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) {
            return;
        }
        // The bell first, then every pump tier.
        event.accept(BELL_ITEM.get());
        // If a pump tier has no item, orElseThrow stops the tab from being built.
        for (Tier tier : PUMPS.tiers()) {
            event.accept(PUMPS.item(tier).orElseThrow().get());
        }
    }
}
