// Stand-in for Minecraft's net.minecraft.client.renderer.fog.FogData: only what this project calls.
package net.minecraft.client.renderer.fog;

public class FogData {
}
