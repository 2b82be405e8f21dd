package com.melnevex.tech.electronics;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.world.entity.player.Player;

/**
 * Which blueprints a player has unlocked. Built-in designs are always known; the
 * default implementation knows nothing more.
 */
public final class BlueprintKnowledge {
    /**
     * Until a predicate is installed only built-in blueprints are known.
     */
    private static BiPredicate<Player, String> research = (player, id) -> false;

    private BlueprintKnowledge() {
    }

    /** Install the predicate that tells whether a player has finished a research. */
    public static void setResearch(BiPredicate<Player, String> finished) {
        research = finished;
    }

    public static boolean knows(Player player, Blueprint b) {
        // Built-in designs never call the predicate, so research is only tested with a non-null
        // id.
        return b.builtIn() || research.test(player, b.research());
    }

    /**
     * The blueprints this player knows, as a bitset in {@link Blueprint#all()} order,
     * covering at most the first 31 blueprints.
     */
    public static int mask(Player player) {
        List<Blueprint> all = Blueprint.all();
        int m = 0;
        // Stops at 31 so the bit never reaches the sign bit of the int.
        for (int i = 0; i < all.size() && i < 31; i++) {
            if (knows(player, all.get(i))) m |= (1 << i);
        }
        return m;
    }
}
