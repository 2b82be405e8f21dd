// Stand-in for Minecraft's net.minecraft.world.level.ScheduledTickAccess: only what this project calls.
package net.minecraft.world.level;

public interface ScheduledTickAccess {
    /**
     * Both overloads schedule nothing here, unlike Minecraft, which queues a tick after delay.
     */
    default void scheduleTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int delay) { }
    default void scheduleTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) { }
}
