// Stand-in for Minecraft's net.minecraft.world.SimpleMenuProvider: only what this project calls.
package net.minecraft.world;

public class SimpleMenuProvider {
}
