// Stand-in for Minecraft's net.minecraft.world.item.component.BundleContents: only what this project calls.
package net.minecraft.world.item.component;

public record BundleContents(java.util.List<net.minecraft.world.item.ItemStack> items) {
}
