// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity extends BlockEntity implements net.minecraft.world.Container {
    private final net.minecraft.world.item.ItemStack[] items = new net.minecraft.world.item.ItemStack[27];

    public ChestBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Passes no type, so getType() gives null, whereas Minecraft's chest reports its
        // registered type.
        super(null, pos, state);
        java.util.Arrays.fill(items, net.minecraft.world.item.ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.length; }
    @Override public net.minecraft.world.item.ItemStack getItem(int slot) { return items[slot]; }
    @Override public void setItem(int slot, net.minecraft.world.item.ItemStack stack) { items[slot] = stack; }
    @Override public boolean isEmpty() { for (net.minecraft.world.item.ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    @Override public net.minecraft.world.item.ItemStack removeItem(int slot, int count) { net.minecraft.world.item.ItemStack s = items[slot]; if (s.isEmpty()) return net.minecraft.world.item.ItemStack.EMPTY; net.minecraft.world.item.ItemStack out = s.copyWithCount(Math.min(count, s.getCount())); s.shrink(out.getCount()); return out; }
    @Override public net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) { net.minecraft.world.item.ItemStack s = items[slot]; items[slot] = net.minecraft.world.item.ItemStack.EMPTY; return s; }
    @Override public boolean stillValid(net.minecraft.world.entity.player.Player player) { return net.minecraft.world.Container.stillValidBlockEntity(this, player); }
    @Override public void clearContent() { java.util.Arrays.fill(items, net.minecraft.world.item.ItemStack.EMPTY); }
}
