package com.melnevex.magic.glyph;

/** A glyph's tier. */
public enum Tier {
    I, II, III;

    /** The one-based tier number. */
    public int number() {
        return ordinal() + 1;
    }
}
