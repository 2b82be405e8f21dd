// Stand-in for Minecraft's net.minecraft.client.CloudStatus: only what this project calls.
package net.minecraft.client;

public enum CloudStatus {
    OFF, FANCY
}
