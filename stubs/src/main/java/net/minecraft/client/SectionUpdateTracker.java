// Stand-in for Minecraft's net.minecraft.client.SectionUpdateTracker: only what this project calls.
package net.minecraft.client;

public class SectionUpdateTracker {
}
