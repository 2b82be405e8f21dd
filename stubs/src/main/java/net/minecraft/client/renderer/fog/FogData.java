// Stand-in for Minecraft's net.minecraft.client.renderer.fog.FogData: only what this project calls.
package net.minecraft.client.renderer.fog;

/** The distances a frame's fog starts and ends at. */
public class FogData {
    public org.joml.Vector4f color = new org.joml.Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
    public float environmentalStart;
    public float environmentalEnd;
    public float skyEnd;
    public float cloudEnd;
}
