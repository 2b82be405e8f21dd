// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only what this project calls.
package net.minecraft.world.level.material;

public class Fluid {
    private FluidState defaultState;

    public boolean isSame(Fluid other) { return this == other; }
    /** The fluid's one state in the stand-in: a full source block of it. */
    public FluidState defaultFluidState() {
        if (defaultState == null) defaultState = new FluidState(this);
        return defaultState;
    }
    public FluidState getSource(boolean falling) { return defaultFluidState(); }
    /**
     * A fixed 5 ticks for every fluid here; in Minecraft water waits 5, lava 30, or 10 in
     * ultrawarm dimensions.
     */
    public int getTickDelay(net.minecraft.world.level.LevelReader level) { return 5; }
    /** The bucket that carries the fluid: water's the water bucket, any other none. */
    public net.minecraft.world.item.Item getBucket() { return isSame(Fluids.WATER) ? net.minecraft.world.item.Items.WATER_BUCKET : net.minecraft.world.item.Items.AIR; }
    /** Whether {@code fluid} may flow into {@code state}; only no fluid gives way. */
    protected boolean canBeReplacedWith(FluidState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, Fluid fluid, net.minecraft.core.Direction direction) { return state.isEmpty(); }
    /** The way the fluid pushes what is in it; the stand-in's fluids do not flow. */
    protected net.minecraft.world.phys.Vec3 getFlow(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, FluidState state) { return net.minecraft.world.phys.Vec3.ZERO; }
    /** A fluid withstands explosions as water and lava do; no fluid does not. */
    protected float getExplosionResistance() { return this == Fluids.EMPTY ? 0.0F : 100.0F; }
    /** The surface height within its block, 0 to 1: its own, as no fluid stands above it in the stand-in. */
    public float getHeight(FluidState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return getOwnHeight(state); }
    /** The height its amount fills: a ninth a level. */
    public float getOwnHeight(FluidState state) { return getAmount(state) / 9.0F; }
    /** The block that stands for the fluid: water's the water block, any other air. */
    protected net.minecraft.world.level.block.state.BlockState createLegacyBlock(FluidState state) { return (isSame(Fluids.WATER) ? net.minecraft.world.level.block.Blocks.WATER : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState(); }
    /** Whether the state is a full source; the stand-in's fluid states all are. */
    public boolean isSource(FluidState state) { return !state.isEmpty(); }
    /** The fluid's level, 1 to 8; no fluid is 0. */
    public int getAmount(FluidState state) { return state.isEmpty() ? 0 : 8; }
    /** The fluid's shape in its block: a box up to its height; no fluid has none. */
    public net.minecraft.world.phys.shapes.VoxelShape getShape(FluidState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return state.isEmpty() ? net.minecraft.world.phys.shapes.Shapes.empty() : new net.minecraft.world.phys.shapes.VoxelShape(false, new net.minecraft.world.phys.AABB(0, 0, 0, 1, getHeight(state, level, pos), 1)); }
}
