package com.melnevex.core.machine;

import net.minecraft.core.Direction;

/**
 * A side of a horizontal machine, named from the machine's own point of view.
 */
public enum MachineFace {
    FRONT,
    BACK,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM;

    /** The world direction this face points at, for a machine facing {@code front}. */
    public Direction worldDirection(Direction front) {
        // Left and right are seen from the machine, so LEFT is the world's clockwise turn from
        // front.
        return switch (this) {
            case FRONT -> front;
            case BACK -> front.getOpposite();
            case LEFT -> front.getClockWise();
            case RIGHT -> front.getCounterClockWise();
            case TOP -> Direction.UP;
            case BOTTOM -> Direction.DOWN;
        };
    }

    /** Which of a horizontal machine's faces is this world direction. */
    public static MachineFace fromWorld(Direction worldFace, Direction front) {
        // TOP and BOTTOM always match UP and DOWN, so only a horizontal world face depends on
        // front.
        for (MachineFace face : values()) {
            if (face.worldDirection(front) == worldFace) {
                return face;
            }
        }
        // Reached when no face maps to worldFace, which happens when front is vertical.
        throw new IllegalArgumentException("Machine must face horizontally");
    }
}
