// Stand-in for Minecraft's net.minecraft.client.renderer.WeatherEffectRenderer: only what this project calls.
package net.minecraft.client.renderer;

public class WeatherEffectRenderer {
    /** One column of falling rain or snow. */
    public record ColumnInstance(int x, int z, int bottomY, int topY, float uOffset, float vOffset, int lightCoords) {
    }
}
