package com.melnevex.portals.client;

import com.melnevex.portals.mixin.PortalSectionRegionAccess;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;

/** Exposes the client level behind a render section region through the mixin accessor. */
public final class PortalSectionLevels {
    private PortalSectionLevels() {}

    public static ClientLevel levelOf(RenderSectionRegion region) {
        // The double cast lets the compiler accept a cast to the mixin interface that the region
        // class gains at runtime.
        return ((PortalSectionRegionAccess) (Object) region).melnevex$level();
    }
}
