package com.melnevex.core.light;

import net.minecraft.world.level.LightLayer;

/**
 * Receiver of light-change notifications.
 */
public interface LightNotices {

    /** Light on {@code layer} changed for the given blocks. */
    void melnevex$lightChanged(LightLayer layer, long[] blocks, int length);
}
