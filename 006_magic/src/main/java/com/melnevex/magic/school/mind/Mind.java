package com.melnevex.magic.school.mind;

import com.melnevex.core.nerve.NerveInfluences;

import net.neoforged.bus.api.IEventBus;

/**
 * Registers the Mind school.
 */
public final class Mind {

    public static void register(IEventBus modBus) {
        MindContent.register(modBus);
        MindConditions.register(modBus);
        Fear.register();
        Charms.register();
        Command.register();
        Afflictions.register();
        Company.register();
        // Emboldened players feel the nerve's darkness at half strength.
        NerveInfluences.darkness(p -> MindConditions.has(p, MindConditions.EMBOLDENED) ? 0.5f : 1.0f);
        MindGameTests.install(modBus);
    }

    private Mind() {}
}
