// Stand-in for Minecraft's net.minecraft.util.Mth: only what this project calls.
package net.minecraft.util;

public class Mth {
}
