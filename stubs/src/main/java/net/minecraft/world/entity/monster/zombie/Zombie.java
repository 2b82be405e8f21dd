// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.Zombie: only what this project calls.
package net.minecraft.world.entity.monster.zombie;

public class Zombie {
}
