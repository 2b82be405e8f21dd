// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonStructureResolver: only what this project calls.
package net.minecraft.world.level.block.piston;

public class PistonStructureResolver {
    /** The most blocks one piston moves. */
    public static final int MAX_PUSH_DEPTH = 12;
    private final net.minecraft.world.level.Level level;
    private final net.minecraft.core.BlockPos pistonPos;
    private final net.minecraft.core.Direction pushDirection;
    private final java.util.List<net.minecraft.core.BlockPos> toPush = new java.util.ArrayList<>();
    private final java.util.List<net.minecraft.core.BlockPos> toDestroy = new java.util.ArrayList<>();

    public PistonStructureResolver(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pistonPos, net.minecraft.core.Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos.immutable();
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
    }

    /** Walks the straight line of blocks in front of the piston (sticky blocks pull no side blocks in the stand-in). */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        // Starts at the block next to the piston in the push direction, whereas Minecraft's
        // resolver starts two blocks in front of the piston when retracting.
        net.minecraft.core.BlockPos at = pistonPos.relative(pushDirection);
        while (true) {
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(at);
            if (state.isAir()) return true;
            if (!PistonBaseBlock.isPushable(state, level, at, pushDirection, true, pushDirection)) return false;
            // Taken even when retracting, whereas Minecraft's resolver sends blocks to be
            // destroyed only when extending and otherwise fails.
            if (state.getPistonPushReaction() == net.minecraft.world.level.material.PushReaction.DESTROY) {
                toDestroy.add(at);
                return true;
            }
            if (toPush.size() >= MAX_PUSH_DEPTH) return false;
            toPush.add(at);
            at = at.relative(pushDirection);
        }
    }

    public java.util.List<net.minecraft.core.BlockPos> getToPush() { return toPush; }
    public java.util.List<net.minecraft.core.BlockPos> getToDestroy() { return toDestroy; }
    public net.minecraft.core.Direction getPushDirection() { return pushDirection; }
}
