// Stand-in for Minecraft's net.minecraft.core.SectionPos: only what this project calls.
package net.minecraft.core;

public class SectionPos {
}
