// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: only what this project calls.
package net.minecraft.client;

public class DeltaTracker {
}
