// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonMovingBlockEntity: only what this project calls.
package net.minecraft.world.level.block.piston;

public class PistonMovingBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    /**
     * A private type, not Minecraft's registered piston type; its factory makes a retracting
     * entity that moves air northward.
     */
    private static final net.minecraft.world.level.block.entity.BlockEntityType<PistonMovingBlockEntity> TYPE = new net.minecraft.world.level.block.entity.BlockEntityType<>(
            (pos, state) -> new PistonMovingBlockEntity(pos, state, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), net.minecraft.core.Direction.NORTH, false, false));
    private final net.minecraft.world.level.block.state.BlockState movedState;
    private final net.minecraft.core.Direction direction;
    private final boolean extending;
    private final boolean isSourcePiston;

    public PistonMovingBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.block.state.BlockState movedState,
            net.minecraft.core.Direction direction, boolean extending, boolean isSourcePiston) {
        super(TYPE, pos, state);
        this.movedState = movedState;
        this.direction = direction;
        this.extending = extending;
        this.isSourcePiston = isSourcePiston;
    }

    /** The block being moved. */
    public net.minecraft.world.level.block.state.BlockState getMovedState() { return movedState; }
}
