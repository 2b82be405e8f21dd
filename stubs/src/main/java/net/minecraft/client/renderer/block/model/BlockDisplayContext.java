// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BlockDisplayContext: only what this project calls.
package net.minecraft.client.renderer.block.model;

public class BlockDisplayContext {
    public static BlockDisplayContext create() { return new BlockDisplayContext(); }
}
