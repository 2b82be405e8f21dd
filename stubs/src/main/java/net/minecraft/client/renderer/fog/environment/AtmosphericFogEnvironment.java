// Stand-in for Minecraft's net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment: only what this project calls.
package net.minecraft.client.renderer.fog.environment;

public class AtmosphericFogEnvironment extends FogEnvironment {
}
