// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingInput: only what this project calls.
package net.minecraft.world.item.crafting;

public interface CraftingInput {
}
