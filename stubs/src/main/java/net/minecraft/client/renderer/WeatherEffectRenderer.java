// Stand-in for Minecraft's net.minecraft.client.renderer.WeatherEffectRenderer: only what this project calls.
package net.minecraft.client.renderer;

public class WeatherEffectRenderer {
}
