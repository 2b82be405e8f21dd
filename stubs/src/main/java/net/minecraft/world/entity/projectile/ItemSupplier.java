// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ItemSupplier: only what this project calls.
package net.minecraft.world.entity.projectile;

/** An entity drawn as an item (thrown items and the like). */
public interface ItemSupplier {
    net.minecraft.world.item.ItemStack getItem();
}
