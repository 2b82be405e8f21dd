// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: only what this project calls.
package net.minecraft.world.entity.player;

public interface Inventory {
}
