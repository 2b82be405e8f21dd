/*
 * Registers Xenomancy's content on the mod bus, then runs the pact, unbound and bound-tool setup
 * and installs its game tests.
 */
package com.melnevex.magic.school.xenomancy;

import net.neoforged.bus.api.IEventBus;

/** Sets up the Xenomancy school. */
public final class Xenomancy {

	public static void register(IEventBus modBus) {
		XenoContent.register(modBus);
		Pacts.register();
		Unbound.register();
		BoundTools.register();
		XenomancyGameTests.install(modBus);
	}

	private Xenomancy() {}
}
