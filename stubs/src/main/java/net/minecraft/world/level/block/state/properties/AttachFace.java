// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.AttachFace: only what this project calls.
package net.minecraft.world.level.block.state.properties;

/** Which face a button or lever hangs on. */
public enum AttachFace implements net.minecraft.util.StringRepresentable {
    FLOOR, WALL, CEILING;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
