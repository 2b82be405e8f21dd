// Stand-in for Minecraft's net.minecraft.world.entity.monster.Monster: only what this project calls.
package net.minecraft.world.entity.monster;

public class Monster {
}
