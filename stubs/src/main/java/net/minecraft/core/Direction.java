// Stand-in for Minecraft's net.minecraft.core.Direction: only what this project calls.
package net.minecraft.core;

public enum Direction implements net.minecraft.util.StringRepresentable {
    DOWN(0, -1, 0, Axis.Y, AxisDirection.NEGATIVE, "down"),
    UP(0, 1, 0, Axis.Y, AxisDirection.POSITIVE, "up"),
    NORTH(0, 0, -1, Axis.Z, AxisDirection.NEGATIVE, "north"),
    SOUTH(0, 0, 1, Axis.Z, AxisDirection.POSITIVE, "south"),
    WEST(-1, 0, 0, Axis.X, AxisDirection.NEGATIVE, "west"),
    EAST(1, 0, 0, Axis.X, AxisDirection.POSITIVE, "east");
    /** The index 0 to 5 in the order down, up, north, south, west, east. */
    public int get3DDataValue() { return ordinal(); }
    /**
     * Negative indexes wrap with floorMod in this stub, so -1 gives EAST. Minecraft takes the
     * absolute value of the remainder, so -1 gives UP there.
     */
    public static Direction from3DDataValue(int index) { return values()[Math.floorMod(index, 6)]; }
    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, Direction> STREAM_CODEC =
            net.minecraft.network.codec.ByteBufCodecs.idMapper(i -> values()[i], Enum::ordinal);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final String name;

    Direction(int stepX, int stepY, int stepZ, Axis axis, AxisDirection axisDirection, String name) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.name = name;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public Axis getAxis() { return axis; }
    public String getSerializedName() { return name; }
    public String getName() { return name; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            // UP and DOWN return themselves in this stub, here and in getCounterClockWise.
            // Minecraft throws IllegalStateException for them.
            default -> this;
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> this;
        };
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection direction) {
        for (Direction d : values()) {
            if (d.axis == axis && d.axisDirection == direction) return d;
        }
        throw new IllegalArgumentException("no direction " + axis + " " + direction);
    }

    /** The direction whose step is closest to the given vector. */
    public static Direction getApproximateNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Axis implements net.minecraft.util.StringRepresentable {
        X, Y, Z;

        @Override
        public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

        public boolean isHorizontal() { return this != Y; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) { this.step = step; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) { this.faces = faces; }

        @Override
        public java.util.Iterator<Direction> iterator() { return java.util.List.of(faces).iterator(); }
    }
}
