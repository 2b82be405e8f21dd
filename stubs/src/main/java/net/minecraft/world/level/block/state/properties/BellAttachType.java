// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BellAttachType: only what this project calls.
package net.minecraft.world.level.block.state.properties;

/** How a bell is hung. */
public enum BellAttachType implements net.minecraft.util.StringRepresentable {
    FLOOR, CEILING, SINGLE_WALL, DOUBLE_WALL;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
