// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: only what this project calls.
package net.minecraft.world.item.crafting;

public interface Recipe<T> {
}
