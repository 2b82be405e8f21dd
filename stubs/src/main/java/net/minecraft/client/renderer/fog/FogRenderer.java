// Stand-in for Minecraft's net.minecraft.client.renderer.fog.FogRenderer: only what this project calls.
package net.minecraft.client.renderer.fog;

public class FogRenderer {
}
