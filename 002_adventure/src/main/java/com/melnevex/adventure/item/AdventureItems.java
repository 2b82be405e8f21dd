/*
 * Registers one epic, single-stack item with a translated lore line and puts it in the shared
 * creative tab. register must be given the mod bus, or the item never exists and get() has nothing
 * to return.
 */
package com.melnevex.adventure.item;

import com.melnevex.core.CoreCreativeTabs;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AdventureItems {

    /**
     * Items declared through this register are created only once register hands it the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_adventure");

    /** A single, non-stackable epic item carrying a lore line. */
    public static final DeferredItem<Item> THE_SLUMBER_PARTY = ITEMS.registerSimpleItem("the_slumber_party",
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)
                    .component(DataComponents.LORE, new ItemLore(
                            List.of(Component.translatable("item.melnevex_adventure.the_slumber_party.lore")))));

    /**
     * Hooks both the item register and the creative-tab listener onto the same mod bus.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(AdventureItems::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the shared core tab receives the item; every other tab's build event passes through
        // untouched.
        if (event.getTabKey() == CoreCreativeTabs.MELNEVEX.getKey()) {
            event.accept(THE_SLUMBER_PARTY.get());
        }
    }

    private AdventureItems() {}
}
