package com.melnevex.adventure.creature;

/**
 * A band of water depth, in metres (water blocks) below the surface, both ends included.
 *
 * @param min the shallowest depth allowed
 * @param max the deepest depth allowed
 */
public record DepthBand(int min, int max) {

    /**
     * This rejects a negative minimum and a reversed band. min == max is a band of a single depth.
     */
    public DepthBand {
        if (min < 0 || max < min) {
            throw new IllegalArgumentException("bad depth band " + min + "-" + max);
        }
    }

    /** Whether a depth in metres lies in the band. */
    public boolean contains(int depth) {
        return depth >= min && depth <= max;
    }
}
