// Stand-in for Minecraft's com.mojang.math.Axis: only what this project calls.
package com.mojang.math;

public final class Axis {
    public static final Axis XP = new Axis(1, 0, 0);
    public static final Axis YP = new Axis(0, 1, 0);
    public static final Axis ZP = new Axis(0, 0, 1);

    private final float x, y, z;

    private Axis(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public org.joml.Quaternionf rotationDegrees(float degrees) { return new org.joml.Quaternionf().rotationAxis((float) Math.toRadians(degrees), x, y, z); }
}
