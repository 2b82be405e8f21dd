// Stand-in for Minecraft's net.minecraft.client.renderer.fog.environment.WaterFogEnvironment: only what this project calls.
package net.minecraft.client.renderer.fog.environment;

public class WaterFogEnvironment extends FogEnvironment {
}
