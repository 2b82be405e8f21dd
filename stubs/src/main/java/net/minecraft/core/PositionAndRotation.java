// Stand-in for Minecraft's net.minecraft.core.PositionAndRotation: only what this project calls.
package net.minecraft.core;

public class PositionAndRotation {
}
