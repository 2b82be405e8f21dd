// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: only what this project calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
