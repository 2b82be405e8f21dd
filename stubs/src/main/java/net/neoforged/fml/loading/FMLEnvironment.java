// Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment: only what this project calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    /** The physical side the launcher started: a dedicated server only from its main without --client. */
    static volatile Dist dist = Dist.DEDICATED_SERVER;

    public static Dist getDist() {
        return dist;
    }
}
