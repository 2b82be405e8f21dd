// Stand-in for Minecraft's net.minecraft.client.renderer.GlobalSettingsUniform: only what this project calls.
package net.minecraft.client.renderer;

/** The per-frame global shader values, kept as last written. */
public class GlobalSettingsUniform {
    public int width;
    public int height;
    public double glintAlpha;
    public long gameTime;
    public float partialTicks;
    public int menuBlurRadius;
    public net.minecraft.world.phys.Vec3 cameraPos = net.minecraft.world.phys.Vec3.ZERO;
    public boolean rgss;

    public void update(int width, int height, double glintAlpha, long gameTime, float partialTicks, int menuBlurRadius,
            net.minecraft.world.phys.Vec3 cameraPos, boolean rgss) {
        this.width = width; this.height = height; this.glintAlpha = glintAlpha; this.gameTime = gameTime;
        this.partialTicks = partialTicks; this.menuBlurRadius = menuBlurRadius; this.cameraPos = cameraPos; this.rgss = rgss;
    }
}
