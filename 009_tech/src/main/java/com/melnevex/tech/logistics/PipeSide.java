package com.melnevex.tech.logistics;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * One connection direction's state on a pipe segment: unconnected, joined to another pipe, or
 * touching an ordinary block.
 */
public enum PipeSide implements StringRepresentable {
    /**
     * The constant names become block-state values through getSerializedName, so renaming one
     * breaks saved states.
     */
    NONE, PIPE, BLOCK;

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps the lowercase names the same under any default locale, for example a
        // Turkish one.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Both PIPE and BLOCK count as connected.
     */
    public boolean connected() {
        return this != NONE;
    }
}
