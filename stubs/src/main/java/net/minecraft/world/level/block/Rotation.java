// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation: only what this project calls.
package net.minecraft.world.level.block;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** The direction turned by this rotation about the vertical axis; up and down stay. */
    public net.minecraft.core.Direction rotate(net.minecraft.core.Direction d) {
        if (d.getAxis() == net.minecraft.core.Direction.Axis.Y) return d;
        return switch (this) {
            case NONE -> d;
            case CLOCKWISE_90 -> d.getClockWise();
            case CLOCKWISE_180 -> d.getOpposite();
            case COUNTERCLOCKWISE_90 -> d.getCounterClockWise();
        };
    }
}
