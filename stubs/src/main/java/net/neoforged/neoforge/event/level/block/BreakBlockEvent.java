// Stand-in for NeoForge's net.neoforged.neoforge.event.level.block.BreakBlockEvent: only what this project calls.
package net.neoforged.neoforge.event.level.block;

public class BreakBlockEvent extends net.neoforged.bus.api.Event {
    private net.minecraft.world.level.block.state.BlockState state = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    public net.minecraft.world.level.block.state.BlockState getState() { return state; }
    private final net.minecraft.world.entity.player.Player player;

    /**
     * Only the player is set, so getState gives air, getPos the origin and getLevel null, unlike
     * NeoForge's event.
     */
    public BreakBlockEvent(net.minecraft.world.entity.player.Player player) { this.player = player; }

    public net.minecraft.world.entity.player.Player getPlayer() { return player; }
    private net.minecraft.world.level.LevelAccessor level;
    private net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.ZERO;
    public net.minecraft.world.level.LevelAccessor getLevel() { return level; }
    public net.minecraft.core.BlockPos getPos() { return pos; }
}
