// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge: only what this project calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    private NeoForge() {}

    /** The game bus (the real bus library); events of a mod's own bus are refused here. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
        .classChecker(type -> {
            if (IModBusEvent.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException(type + " is a mod bus event, not a game bus event");
            }
        })
        .build();
}
