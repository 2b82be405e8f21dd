package com.melnevex.tech.tier.client;

import com.melnevex.core.client.dev.ScreenCapture;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** Client event wiring for tiers: preview HUD, world's-first feed, and capture shots when enabled. */
@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class TierClient {

    public TierClient(IEventBus bus) {
        // Registered on the mod bus passed to this constructor; the capture shots are registered
        // only when screen capture is enabled.
        bus.addListener(TierPreviewHud::register);
        TierFirstsClient.init(bus);
        if (ScreenCapture.ENABLED) {
            TierShots.registerAll();
        }
    }
}
