// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.WallSide: only what this project calls.
package net.minecraft.world.level.block.state.properties;

/** How a wall connects on one side. */
public enum WallSide implements net.minecraft.util.StringRepresentable {
    NONE, LOW, TALL;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
