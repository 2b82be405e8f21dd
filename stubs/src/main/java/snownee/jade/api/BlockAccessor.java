// Stand-in for Jade's snownee.jade.api.BlockAccessor: only what this project calls.
package snownee.jade.api;

public interface BlockAccessor {
    net.minecraft.world.level.block.entity.BlockEntity getBlockEntity();
    net.minecraft.world.level.block.Block getBlock();
    net.minecraft.world.level.block.state.BlockState getBlockState();
    net.minecraft.world.level.Level getLevel();
    net.minecraft.core.BlockPos getPosition();
    /** What the server's data providers wrote for this block. */
    net.minecraft.nbt.CompoundTag getServerData();
    /** Whether the player holds the details key. */
    boolean showDetails();
}
