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
    public int getTickDelay(net.minecraft.world.level.LevelReader level) { return 5; }
}
