package com.melnevex.magic.school.necromancy;

import net.neoforged.bus.api.IEventBus;

/**
 * The school of the grave: registers its content, remains, commands and game tests.
 */
public final class Necromancy {

    public static void register(IEventBus modBus) {
        // Content is registered first, ahead of remains, commands and the game tests.
        NecroContent.register(modBus);
        Remains.register();
        Command.register();
        NecromancyGameTests.install(modBus);
    }

    private Necromancy() {}
}
