// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.SlabType: only what this project calls.
package net.minecraft.world.level.block.state.properties;

/** Which part of a block a slab fills. */
public enum SlabType implements net.minecraft.util.StringRepresentable {
    TOP, BOTTOM, DOUBLE;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
