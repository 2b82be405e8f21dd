package com.melnevex.adventure.creature;

import net.minecraft.world.item.DyeColor;

import org.jspecify.annotations.Nullable;

/**
 * Marks a creature that can wear a coloured collar.
 */
public interface Collared {

    /** The collar colour, or {@code null} while it wears none. */
    @Nullable
    DyeColor collarColor();
}
