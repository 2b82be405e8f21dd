// Stand-in for Minecraft's net.minecraft.world.level.levelgen.densityfunction.SamplerContext: only what this project calls.
package net.minecraft.world.level.levelgen.densityfunction;

public class SamplerContext {
}
