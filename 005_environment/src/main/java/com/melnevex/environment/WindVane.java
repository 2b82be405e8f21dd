/*
 * Registers the wind vane as an instrument item of the wind vane kind that stacks to one. The
 * registry's supplier stores the item in a static field, and the creative-tab handler reads it
 * back through item(), so tabs can be filled only after registration has run.
 */
package com.melnevex.environment;

import com.melnevex.core.CoreCreativeTabs;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

/**
 * Registers the wind vane item and adds it to the creative tabs.
 */
@EventBusSubscriber(modid = "melnevex_environment")
public final class WindVane {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_environment",
        Instrument.WIND_VANE.id());

    /**
     * Null until the registry calls the supplier in register.
     */
    private static @Nullable InstrumentItem item;

    private WindVane() {}

    public static InstrumentItem item() {
        // Throws a NullPointerException with this message if asked for before registration.
        return Objects.requireNonNull(item, "the wind vane is not registered yet");
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // The properties' key must carry the same ID the item is registered under.
        event.register(Registries.ITEM, ID, () -> item = new InstrumentItem(Instrument.WIND_VANE,
            new Item.Properties().setId(ResourceKey.create(Registries.ITEM, ID)).stacksTo(1)));
    }

    /**
     * Adds the vane to the tools-and-utilities tab and to the Melnevex tab, at lowest priority.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // At lowest priority, the vane is appended after other handlers' entries in these two
        // tabs.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES
                || event.getTabKey() == CoreCreativeTabs.MELNEVEX.getKey()) {
            event.accept(item());
        }
    }
}
