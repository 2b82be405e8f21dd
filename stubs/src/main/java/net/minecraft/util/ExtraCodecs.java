// Stand-in for Minecraft's net.minecraft.util.ExtraCodecs: only what this project calls.
package net.minecraft.util;

public class ExtraCodecs {
}
