/*
 * Registers one creative tab through a deferred register that does nothing until attached to the
 * mod bus. The tab's icon and contents are lambdas, so they reach the deferred items only when the
 * game builds the tab, after item registration.
 */
package com.melnevex.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Creative tab for Hard Hoof Core items. */
public final class CoreCreativeTabs {
    private CoreCreativeTabs() {}

    /**
     * Nothing registers until this register is attached to the mod bus in the MelneVexCore
     * constructor.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MelneVexCore.MOD_ID);

    /**
     * Calling get() on this holder before registration has run fails.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MELNEVEX =
        TABS.register("melnevex", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup." + MelneVexCore.MOD_ID + ".melnevex"))
            .icon(() -> CoreItems.IRON_GEAR.get().getDefaultInstance())
            .displayItems((parameters, output) -> {
                // Entries show in the tab in the order they are accepted here: plate, wire, gear.
                output.accept(CoreItems.IRON_PLATE);
                output.accept(CoreItems.COPPER_WIRE);
                output.accept(CoreItems.IRON_GEAR);
            })
            .build());
}
