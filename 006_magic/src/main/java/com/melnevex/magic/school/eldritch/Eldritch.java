/*
 * Wires the eldritch school into the mod event bus in one call, attaching its content and
 * condition registers, insight, the network listener, watching, figments and game tests.
 */
package com.melnevex.magic.school.eldritch;

import net.neoforged.bus.api.IEventBus;

/** Eldritch: registers the school's content, conditions, network and systems. */
public final class Eldritch
{
    public static void register(final IEventBus modBus)
    {
        EldritchContent.register(modBus);
        EldritchConditions.register(modBus);
        Insight.register(modBus);
        modBus.addListener(EldritchNetwork::register);
        Watching.register();
        Figments.register();
        EldritchGameTests.install(modBus);
    }

    private Eldritch() {}
}
