package com.melnevex.adventure.client;

import com.melnevex.core.client.help.Documentation;

/**
 * Documentation topics for the adventure mod: the character progression guide
 * and the creature library.
 */
final class AdventureDocumentation {

    /**
     * Both topics share the mod's namespace; the second argument names the topic.
     */
    static void register() {
        Documentation.register("melnevex_adventure", "adventure");
        Documentation.register("melnevex_adventure", "creatures");
    }

    private AdventureDocumentation() {
    }
}
