// Stand-in for Minecraft's net.minecraft.world.entity.monster.Phantom: only what this project calls.
package net.minecraft.world.entity.monster;

public class Phantom extends net.minecraft.world.entity.Mob implements Enemy {
}
