// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only what this project calls.
package net.minecraft.world.level.material;

public class Fluid {
    public boolean isSame(Fluid other) { return this == other; }
    public FluidState getSource(boolean falling) { return FluidState.EMPTY; }
    public int getTickDelay(net.minecraft.world.level.LevelReader level) { return 5; }
}
