// Stand-in for Minecraft's net.minecraft.world.entity.monster.Silverfish: only what this project calls.
package net.minecraft.world.entity.monster;

public class Silverfish extends Monster {
}
