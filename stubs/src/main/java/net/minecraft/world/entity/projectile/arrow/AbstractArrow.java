// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.AbstractArrow: only what this project calls.
package net.minecraft.world.entity.projectile.arrow;

public abstract class AbstractArrow extends net.minecraft.world.entity.projectile.Projectile {
}
