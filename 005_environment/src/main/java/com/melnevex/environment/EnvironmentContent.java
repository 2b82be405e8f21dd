package com.melnevex.environment;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.environment.Reading;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The mod's common content: the four handheld instruments that read the column (the wind vane and
 * the dive computer are registered by {@link WindVane} and the diving kit), and the player's last
 * {@link PlayerReadings reading}.
 */
public final class EnvironmentContent {
    /**
     * Both registers take effect only once register() hands them to the mod bus.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MelneVexEnvironment.MOD_ID);
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, MelneVexEnvironment.MOD_ID);

    /**
     * Static fields initialise in textual order. ITEMS must stay declared above these, or
     * instrument() finds it null.
     */
    public static final DeferredItem<InstrumentItem> BAROMETER = instrument(Instrument.BAROMETER);
    public static final DeferredItem<InstrumentItem> ALTIMETER = instrument(Instrument.ALTIMETER);
    public static final DeferredItem<InstrumentItem> DEPTH_GAUGE = instrument(Instrument.DEPTH_GAUGE);
    public static final DeferredItem<InstrumentItem> THERMOMETER = instrument(Instrument.THERMOMETER);

    /**
     * The player's latest reading, written by {@link PlayerReadings} on the server; not saved and
     * not synced, since it is taken again every few ticks.
     */
    public static final Supplier<AttachmentType<Reading>> READING = ATTACHMENTS.register(
        "reading", () -> AttachmentType.<Reading>builder(() -> null).build());

    private EnvironmentContent() {}

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ATTACHMENTS.register(modBus);
        // The creative-tab event fires on the mod bus, so the listener goes there, not on the game
        // bus.
        modBus.addListener(EnvironmentContent::creativeTabs);
    }

    /** The instruments registered here, in creative-tab order. */
    public static List<DeferredItem<InstrumentItem>> instruments() {
        // This order sets the creative tab order.
        return List.of(BAROMETER, ALTIMETER, DEPTH_GAUGE, THERMOMETER);
    }

    private static DeferredItem<InstrumentItem> instrument(Instrument instrument) {
        // The instrument's id becomes the item's registry name. Instruments don't stack.
        return ITEMS.registerItem(instrument.id(), properties -> new InstrumentItem(instrument, properties),
            () -> new Item.Properties().stacksTo(1));
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Both tabs get the same list in the same order.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES
            || event.getTabKey() == CoreCreativeTabs.MELNEVEX.getKey()) {
            for (DeferredItem<InstrumentItem> item : instruments()) {
                event.accept(item.get());
            }
        }
    }
}
