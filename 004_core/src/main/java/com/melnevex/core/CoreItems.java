package com.melnevex.core;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Item registry for Hard Hoof Core. */
public final class CoreItems {
    private CoreItems() {}

    /**
     * Holds deferred entries only; MelneVexCore attaches it to the mod bus before any item exists.
     */
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems(MelneVexCore.MOD_ID);

    /**
     * Each name becomes the registry path under the mod id, so renaming one breaks saved items and
     * recipes that name it.
     */
    public static final DeferredItem<Item> IRON_PLATE = ITEMS.registerSimpleItem("iron_plate");
    public static final DeferredItem<Item> COPPER_WIRE = ITEMS.registerSimpleItem("copper_wire");
    public static final DeferredItem<Item> IRON_GEAR = ITEMS.registerSimpleItem("iron_gear");

    /** Add the items to the vanilla Ingredients tab as well as Hard Hoof's own tab. */
    public static void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
        // Only the vanilla Ingredients tab gets these; every other tab passes through unchanged.
        // The event fires once per tab build.
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(IRON_PLATE);
            event.accept(COPPER_WIRE);
            event.accept(IRON_GEAR);
        }
    }
}
