// Stand-in for Minecraft's net.minecraft.world.entity.SlotAccess: only what this project calls.
package net.minecraft.world.entity;

/** A place an item stack is read from and written to, such as the cursor. */
public interface SlotAccess {
    net.minecraft.world.item.ItemStack get();

    boolean set(net.minecraft.world.item.ItemStack stack);
}
