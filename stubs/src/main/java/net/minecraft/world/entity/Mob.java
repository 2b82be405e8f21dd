// Stand-in for Minecraft's net.minecraft.world.entity.Mob: only what this project calls.
package net.minecraft.world.entity;

public class Mob {
}
