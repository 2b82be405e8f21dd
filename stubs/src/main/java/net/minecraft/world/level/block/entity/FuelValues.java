// Stand-in for Minecraft's net.minecraft.world.level.block.entity.FuelValues: only what this project calls.
package net.minecraft.world.level.block.entity;

public class FuelValues {
    /** Ticks the stack burns in a furnace: coal and charcoal 1600, a block of coal 16000, anything else none. */
    public int burnDuration(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return 0;
        if (stack.is(net.minecraft.world.item.Items.COAL) || stack.is(net.minecraft.world.item.Items.CHARCOAL)) return 1600;
        if (stack.is(net.minecraft.world.item.Items.COAL_BLOCK)) return 16000;
        // Unlike Minecraft, planks give 0.
        return 0;
    }
}
