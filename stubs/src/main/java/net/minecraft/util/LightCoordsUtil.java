// Stand-in for Minecraft's net.minecraft.util.LightCoordsUtil: only what this project calls.
package net.minecraft.util;

public class LightCoordsUtil {
}
