// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Half: only what this project calls.
package net.minecraft.world.level.block.state.properties;

/** Which half of a block a stair or trapdoor fills. */
public enum Half implements net.minecraft.util.StringRepresentable {
    TOP, BOTTOM;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
