// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerFaceExtractor: only what this project calls.
package net.minecraft.client.gui.components;

public class PlayerFaceExtractor {
    /** Queues the skin's face for drawing at (x, y), {@code size} pixels square. */
    public static void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, net.minecraft.world.entity.player.PlayerSkin skin, int x, int y, int size) { }
}
