// Stand-in for Minecraft's net.minecraft.world.entity.ambient.Bat: only what this project calls.
package net.minecraft.world.entity.ambient;

public class Bat extends net.minecraft.world.entity.Mob {
}
