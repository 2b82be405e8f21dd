// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.RedstoneSide: only what this project calls.
package net.minecraft.world.level.block.state.properties;

/** How redstone dust connects on one side. */
public enum RedstoneSide implements net.minecraft.util.StringRepresentable {
    UP, SIDE, NONE;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
