// Stand-in for Minecraft's net.minecraft.client.renderer.oit.OitPipelineSet: only what this project calls.
package net.minecraft.client.renderer.oit;

public class OitPipelineSet {
}
