package com.melnevex.tech.client;

import com.melnevex.core.client.help.Documentation;

/** Registers the help topics of Hard Hoof Tech with the documentation. */
final class TechDocumentation {
    private static final String[] TOPICS = {
        "forming", "workshop", "rope", "power", "tiers", "rubber",
        "electronics_lab", "electronics_frame", "steam", "ore", "fluids",
        "lifts", "pressure", "storage", "racks", "research", "network",
        "terminal", "reality",
    };

    /**
     * Each topic is registered under the melnevex_tech namespace, in the order listed, so a topic
     * added to the array appears without further code.
     */
    static void register() {
        for (String topic : TOPICS) Documentation.register("melnevex_tech", topic);
    }

    private TechDocumentation() {}
}
