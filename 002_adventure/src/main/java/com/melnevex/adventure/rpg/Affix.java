/*
 * Lists the elite-mob affixes, each with a colour int, and converts them to and from an int
 * bitmask whose bit positions are the enum ordinals. MobInfo keeps that mask, and MobScaling picks
 * affixes and reads them back through bit.
 */
package com.melnevex.adventure.rpg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Affixes are bonuses given to elite mobs.
 * They are stored on mobs as a bitmask.
 */
public enum Affix {
    VAMPIRIC(-5237714),
    SWIFT(-11544414),
    ARMORED(-6307618),
    BRUTAL(-29891),
    FROST(-7351297),
    VENOMOUS(-8536517),
    REGENERATING(-1282144),
    JUGGERNAUT(-2576278),
    VOLATILE(-11443);

    public static final Affix[] VALUES = values();

    private final int color;

    Affix(int color) {
        this.color = color;
    }

    public int color() {
        return this.color;
    }

    /**
     * Bit positions follow declaration order, so reordering or inserting constants changes the
     * meaning of masks already stored. With nine constants the highest bit is 1 << 8.
     */
    public int bit() {
        return 1 << this.ordinal();
    }

    public String id() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public String langKey() {
        return "affix.melnevex_adventure." + this.id();
    }

    /**
     * Returns affixes in declaration order. A mask of 0 gives an empty list, and bits above the
     * last ordinal are ignored. For example, mask 5 gives VAMPIRIC and ARMORED.
     */
    public static List<Affix> of(final int mask) {
        final List<Affix> out = new ArrayList<>();
        for (final Affix a : VALUES) {
            if ((mask & a.bit()) != 0) {
                out.add(a);
            }
        }
        return out;
    }
}
