// Stand-in for Minecraft's net.minecraft.client.renderer.fog.environment.FogEnvironment: only what this project calls.
package net.minecraft.client.renderer.fog.environment;

/** One kind of fog a frame may be in. */
public abstract class FogEnvironment {
}
