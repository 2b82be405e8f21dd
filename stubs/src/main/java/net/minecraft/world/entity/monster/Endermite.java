// Stand-in for Minecraft's net.minecraft.world.entity.monster.Endermite: only what this project calls.
package net.minecraft.world.entity.monster;

public class Endermite extends Monster {
}
