// Stand-in for Minecraft's net.minecraft.world.item.ToolMaterial: only what this project calls.
package net.minecraft.world.item;

public class ToolMaterial {
}
