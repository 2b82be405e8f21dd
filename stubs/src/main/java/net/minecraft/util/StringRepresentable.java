// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: only what this project calls.
package net.minecraft.util;

public interface StringRepresentable {
}
