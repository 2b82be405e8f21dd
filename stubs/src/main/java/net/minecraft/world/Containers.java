// Stand-in for Minecraft's net.minecraft.world.Containers: only what this project calls.
package net.minecraft.world;

public class Containers {
    /**
     * One entity at the exact point, where Minecraft scatters random-sized pieces.
     */
    public static void dropItemStack(net.minecraft.world.level.Level level, double x, double y, double z, net.minecraft.world.item.ItemStack stack) { if (stack.isEmpty()) return; level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, x, y, z, stack)); }
    public static void dropContents(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, Container container) { for (int i = 0; i < container.getContainerSize(); i++) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i)); }
}
