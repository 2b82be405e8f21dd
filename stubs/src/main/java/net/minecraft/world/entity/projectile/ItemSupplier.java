// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ItemSupplier: only what this project calls.
package net.minecraft.world.entity.projectile;

public class ItemSupplier {
}
