// Stand-in for Minecraft's net.minecraft.world.item.ToolMaterial: only what this project calls.
package net.minecraft.world.item;

public class ToolMaterial {
    /**
     * Carries none of the game's durability, speed or damage values.
     */
    public static final ToolMaterial IRON = new ToolMaterial();
}
