// Stand-in for Minecraft's net.minecraft.world.Containers: only what this project calls.
package net.minecraft.world;

public class Containers {
}
