/*
 * Wires the school together by registering the content, condition and state parts on the mod bus,
 * adding the listener that registers OneiroNetwork's payloads, and then calling the remaining
 * register and install hooks.
 */
package com.melnevex.magic.school.oneiromancy;

import net.neoforged.bus.api.IEventBus;

/** Hooks the whole school in. */
public final class Oneiromancy {

    public static void register(IEventBus modBus) {
        OneiroContent.register(modBus);
        DreamConditions.register(modBus);
        DreamerState.register(modBus);
        modBus.addListener(OneiroNetwork::register);
        Dreams.register();
        Residue.register();
        Whispers.register();
        DreamGameTests.install(modBus);
    }

    private Oneiromancy() {
    }
}
