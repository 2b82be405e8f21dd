// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoubleBlockHalf: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf implements net.minecraft.util.StringRepresentable {
    UPPER, LOWER;

    @Override
    public String getSerializedName() { return this == UPPER ? "upper" : "lower"; }
}
