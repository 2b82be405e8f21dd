// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only what this project calls.
package net.minecraft.world.entity.player;

public class Player {
}
