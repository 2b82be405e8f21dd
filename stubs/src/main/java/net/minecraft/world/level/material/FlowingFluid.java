// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: only what this project calls.
package net.minecraft.world.level.material;

public class FlowingFluid {
}
