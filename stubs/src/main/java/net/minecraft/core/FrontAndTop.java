// Stand-in for Minecraft's net.minecraft.core.FrontAndTop: only what this project calls.
package net.minecraft.core;

/** A block's front and top faces together (crafters, jigsaws). */
public enum FrontAndTop implements net.minecraft.util.StringRepresentable {
    DOWN_EAST, DOWN_NORTH, DOWN_SOUTH, DOWN_WEST, UP_EAST, UP_NORTH, UP_SOUTH, UP_WEST, WEST_UP, EAST_UP, NORTH_UP, SOUTH_UP;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
