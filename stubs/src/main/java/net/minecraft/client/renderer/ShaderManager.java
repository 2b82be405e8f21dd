// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderManager: only what this project calls.
package net.minecraft.client.renderer;

public class ShaderManager {
}
