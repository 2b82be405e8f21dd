// Stand-in for Minecraft's net.minecraft.core.Direction: only what this project calls.
package net.minecraft.core;

public enum Direction {
    ;
    public static class Axis {
    }
}
