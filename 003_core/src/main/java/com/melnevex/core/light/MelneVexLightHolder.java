package com.melnevex.core.light;

import org.jspecify.annotations.Nullable;

/**
 * Gives a light engine access to its Hard Hoof engine.
 */
public interface MelneVexLightHolder {
    /**
     * Null when the holder has no Hard Hoof engine.
     */
    @Nullable MelneVexLightEngine melnevex$engine();
}
