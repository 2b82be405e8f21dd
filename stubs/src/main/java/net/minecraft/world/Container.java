// Stand-in for Minecraft's net.minecraft.world.Container: only what this project calls.
package net.minecraft.world;

public interface Container {
    int getContainerSize();
    boolean isEmpty();
    net.minecraft.world.item.ItemStack getItem(int slot);
    net.minecraft.world.item.ItemStack removeItem(int slot, int count);
    net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, net.minecraft.world.item.ItemStack stack);
    void setChanged();
    boolean stillValid(net.minecraft.world.entity.player.Player player);
    void clearContent();
    default int getMaxStackSize() { return 99; }
    default int getMaxStackSize(net.minecraft.world.item.ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    /** How many of {@code item} the container holds. */
    default int countItem(net.minecraft.world.item.Item item) {
        int count = 0;
        for (int slot = 0; slot < getContainerSize(); slot++) {
            net.minecraft.world.item.ItemStack stack = getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }
    default boolean canPlaceItem(int slot, net.minecraft.world.item.ItemStack stack) { return true; }
    /** Whether {@code target} (a hopper, say) may take {@code stack} out of {@code slot}; any slot may be taken from. */
    default boolean canTakeItem(Container target, int slot, net.minecraft.world.item.ItemStack stack) { return true; }
    /** Whether the block entity still stands where it was and the player is within 8 blocks. */
    static boolean stillValidBlockEntity(net.minecraft.world.level.block.entity.BlockEntity be, net.minecraft.world.entity.player.Player player) {
        // Minecraft checks that the level still holds this block entity and uses the player's
        // reach; this stub checks isRemoved and 8 blocks.
        return !be.isRemoved() && be.getLevel() != null && player.distanceToSqr(be.getBlockPos().getX() + 0.5, be.getBlockPos().getY() + 0.5, be.getBlockPos().getZ() + 0.5) <= 64.0;
    }
}
