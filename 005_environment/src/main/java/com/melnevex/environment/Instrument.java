/*
 * Lists the instruments a reading can come from and finds which of them a player is holding. It
 * checks the item in each hand for an InstrumentItem and collects that item's instrument into an
 * enum set.
 */
package com.melnevex.environment;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/** What to read. */
public enum Instrument {
    BAROMETER, ALTIMETER, DEPTH_GAUGE, THERMOMETER, WIND_VANE, DIVE_COMPUTER;

    /**
     * The root locale keeps the lower-cased id the same whatever the default locale is.
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    /** Which instruments this player holds in either hand. */
    public static Set<Instrument> held(Player player) {
        EnumSet<Instrument> held = EnumSet.noneOf(Instrument.class);
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof InstrumentItem item) {
                // Holding the same instrument in both hands gives one entry, because the set drops
                // the duplicate.
                held.add(item.instrument());
            }
        }
        return held;
    }
}
