// Stand-in for Minecraft's net.minecraft.world.item.BoneMealItem: only what this project calls.
package net.minecraft.world.item;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) { super(properties); }

    /** Grows the crop at a place by one step; the stand-in grows nothing. */
    public static boolean growCrop(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) { return false; }
}
