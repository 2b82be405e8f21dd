// Stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.AbstractPiglin: only what this project calls.
package net.minecraft.world.entity.monster.piglin;

public abstract class AbstractPiglin extends net.minecraft.world.entity.monster.Monster {
}
