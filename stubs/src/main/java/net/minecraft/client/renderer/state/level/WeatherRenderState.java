// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.WeatherRenderState: only what this project calls.
package net.minecraft.client.renderer.state.level;

public class WeatherRenderState {
    public final java.util.List<net.minecraft.client.renderer.WeatherEffectRenderer.ColumnInstance> rainColumns = new java.util.ArrayList<>();
    public final java.util.List<net.minecraft.client.renderer.WeatherEffectRenderer.ColumnInstance> snowColumns = new java.util.ArrayList<>();
    public float intensity;
    public int radius;
}
