// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only what this project calls.
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid type;

    public FluidState(Fluid type) { this.type = type; }

    public FluidState() { this(Fluids.EMPTY); }
    /** The fluid's level, 1 to 8; no fluid is 0. */
    public int getAmount() { return isEmpty() ? 0 : 8; }
    /** Whether {@code fluid} may flow into this one; only no fluid gives way. */
    public boolean canBeReplacedWith(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, Fluid fluid, net.minecraft.core.Direction direction) { return isEmpty(); }
    public boolean is(Fluid fluid) { return getType() == fluid; }
    public Fluid getType() { return type; }
    public boolean isSource() { return !isEmpty(); }
    /** The fluid's surface height within its block, 0 to 1; no fluid is 0 high. */
    public float getHeight(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return 0.0F; }
    /** No fluid. */
    public static final FluidState EMPTY = Fluids.EMPTY.defaultFluidState();
    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) { return net.minecraft.core.registries.BuiltInRegistries.FLUID.wrapAsHolder(getType()).is(tag); }
    public boolean isEmpty() { return getType() == Fluids.EMPTY; }
}
