// Stand-in for Minecraft's net.minecraft.resources.Identifier: only what this project calls.
package net.minecraft.resources;

public class Identifier {
}
