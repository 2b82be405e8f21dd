// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockAndTintGetter: only what this project calls.
package net.minecraft.client.renderer.block;

public interface BlockAndTintGetter {
}
