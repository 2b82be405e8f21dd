// Stand-in for Minecraft's net.minecraft.core.GlobalPos: only what this project calls.
package net.minecraft.core;

public class GlobalPos {
}
