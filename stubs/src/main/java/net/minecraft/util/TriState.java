// Stand-in for Minecraft's net.minecraft.util.TriState: only what this project calls.
package net.minecraft.util;

public class TriState {
}
