// Stand-in for Minecraft's net.minecraft.world.WorldlyContainer: only what this project calls.
package net.minecraft.world;

/** A container whose slots differ by the face they are reached through. */
public interface WorldlyContainer extends Container {
    int[] getSlotsForFace(net.minecraft.core.Direction side);

    boolean canPlaceItemThroughFace(int slot, net.minecraft.world.item.ItemStack stack, net.minecraft.core.Direction side);

    boolean canTakeItemThroughFace(int slot, net.minecraft.world.item.ItemStack stack, net.minecraft.core.Direction side);
}
