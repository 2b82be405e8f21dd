// Stand-in for Minecraft's net.minecraft.world.level.ScheduledTickAccess: only what this project calls.
package net.minecraft.world.level;

public class ScheduledTickAccess {
    public void scheduleTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int delay) { }
    public void scheduleTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) { }
}
