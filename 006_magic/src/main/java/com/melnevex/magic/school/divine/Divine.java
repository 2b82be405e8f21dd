package com.melnevex.magic.school.divine;

import net.neoforged.bus.api.IEventBus;

/**
 * Entry point of the divine school: registers its content, conditions, state and listeners.
 */
public final class Divine {

    public static void register(IEventBus modBus) {
        DivineContent.register(modBus);
        DivineConditions.register(modBus);
        FavourState.register(modBus);
        // Deeds and Hallows attach to the game event bus, not the mod bus, so they take no
        // argument.
        Deeds.register();
        Hallows.register();
        DivineGameTests.install(modBus);
    }

    private Divine() {}
}
