package com.melnevex.core.material;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("melnevex_core")
public final class CoreMaterials {

    // The metal roster: mined metals and alloys.
    public static final Metal TIN = Metals.mined("tin", Tier.T2, MapColor.COLOR_BROWN, MapColor.METAL);
    public static final Metal LEAD = Metals.mined("lead", Tier.T3, MapColor.COLOR_GRAY, MapColor.COLOR_GRAY);
    /**
     * Alloys take one map colour where mined metals take two; what each colour is used for is set
     * by Metals.
     */
    public static final Metal BRONZE = Metals.alloy("bronze", Tier.T2, MapColor.TERRACOTTA_ORANGE);
    public static final Metal STEEL = Metals.alloy("steel", Tier.T4, MapColor.COLOR_LIGHT_GRAY);

    /**
     * Registered on the same item register as the metals, so Metals.register below also registers
     * it.
     */
    public static final DeferredItem<Item> BRONZE_BLEND = Metals.ITEMS.registerSimpleItem("bronze_blend");

    // The dowsing rod and the data component that holds what it is tuned to.
    public static final DeferredItem<DowsingRodItem> DOWSING_ROD = Metals.ITEMS.registerItem("dowsing_rod",
            DowsingRodItem::new, () -> new Item.Properties().stacksTo(1));
    /**
     * Shares the melnevex_core namespace; this register has no entries in the game until the
     * constructor hands it to the mod bus.
     */
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_core");
    /**
     * Persistent so a tuned rod keeps its target when saved, and network-synchronized so clients
     * see the same component.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<DowsingTarget>> DOWSING_TARGET =
            COMPONENTS.registerComponentType("dowsing_target",
                    b -> b.persistent(DowsingTarget.CODEC).networkSynchronized(DowsingTarget.STREAM_CODEC));

    // A placement filter for deposits that asks the generator first; biome
    // is the fallback.
    private static final DeferredRegister<MapCodec<? extends PlacementModifier>> PLACEMENTS =
            DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, "melnevex_core");
    /**
     * The codec is registered as the placement modifier type that DepositHome.codec() returns, so
     * the two must stay the same object.
     */
    public static final DeferredHolder<MapCodec<? extends PlacementModifier>, MapCodec<DepositHome>> DEPOSIT_HOME =
            PLACEMENTS.register("deposit_home", () -> DepositHome.CODEC);

    /**
     * Every deferred register must be attached to the mod bus here, before registration runs, or
     * its entries are never created.
     */
    public CoreMaterials(IEventBus modBus) {
        Metals.register(modBus);
        COMPONENTS.register(modBus);
        PLACEMENTS.register(modBus);
        modBus.addListener(CoreMaterials::creative);
        modBus.addListener(Dowsing::registerPayloads);
        Dowsing.install();
        DowsingGoggles.install(modBus);
    }

    // Fills the melnevex tab: the rod, then every form of every metal, with
    // the bronze blend after bronze.
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // This listener sees every creative tab; anything but the melnevex tab is left untouched.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(DOWSING_ROD);
        for (Metal metal : Metals.all()) {
            for (Metal.Form form : Metal.Form.values()) {
                // Forms a metal lacks are skipped, so only existing items are listed, in the order
                // of Metal.Form.
                if (metal.has(form)) event.accept(metal.item(form));
            }
            if (metal == BRONZE) event.accept(BRONZE_BLEND);
        }
    }
}
