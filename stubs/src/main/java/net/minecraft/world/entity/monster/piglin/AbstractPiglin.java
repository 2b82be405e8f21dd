// Stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.AbstractPiglin: only what this project calls.
package net.minecraft.world.entity.monster.piglin;

public class AbstractPiglin {
}
