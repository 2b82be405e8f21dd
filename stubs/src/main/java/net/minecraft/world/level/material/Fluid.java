// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only what this project calls.
package net.minecraft.world.level.material;

public class Fluid {
}
