package com.melnevex.tech.travel.rope;

import com.melnevex.core.CoreCreativeTabs;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Rope by the metre and by the coil, for zip lines and lifts. */
@Mod("melnevex_tech")
public final class RopeContent {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");

    /** One metre of rope. */
    public static final DeferredItem<Item> ROPE_ITEM = ITEMS.registerSimpleItem("rope");

    /** A coil of 32 metres; coils stack to 16. */
    public static final DeferredItem<RopeCoilItem> ROPE_COIL =
            ITEMS.registerItem("rope_coil", RopeCoilItem::new, p -> p.stacksTo(16));

    public RopeContent(IEventBus modBus) {
        // The register has to join the mod bus during construction, before registries are filled.
        ITEMS.register(modBus);
        modBus.addListener(RopeContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the shared Melnevex tab lists these; every other tab returns here.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(ROPE_ITEM.get());
        event.accept(ROPE_COIL.get());
    }
}
