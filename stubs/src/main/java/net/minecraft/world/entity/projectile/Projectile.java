// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: only what this project calls.
package net.minecraft.world.entity.projectile;

public abstract class Projectile extends net.minecraft.world.entity.Entity {
}
