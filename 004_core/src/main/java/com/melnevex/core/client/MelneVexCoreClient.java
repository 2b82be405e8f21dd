package com.melnevex.core.client;

import com.melnevex.core.client.dev.ScreenCapture;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

/**
 * The core's client entry: hooks in the dev screen capture, which stays idle unless the game was
 * started with {@code -Dmelnevex.capture}.
 */
@Mod(value = "melnevex_core", dist = Dist.CLIENT)
public final class MelneVexCoreClient {

    public MelneVexCoreClient() {
        // The mod annotation limits this class to the client, so the capture hook is never set up
        // on a dedicated server.
        ScreenCapture.init();
    }
}
