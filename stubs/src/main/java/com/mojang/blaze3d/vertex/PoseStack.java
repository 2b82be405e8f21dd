// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: only what this project calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    /** One level of the stack: its transform. */
    public static final class Pose {
        private final org.joml.Matrix4f pose;

        Pose(org.joml.Matrix4f pose) { this.pose = pose; }

        public org.joml.Matrix4f pose() { return pose; }
    }

    private final java.util.ArrayDeque<Pose> stack = new java.util.ArrayDeque<>(java.util.List.of(new Pose(new org.joml.Matrix4f())));

    public Pose last() { return stack.getLast(); }

    public void pushPose() { stack.addLast(new Pose(new org.joml.Matrix4f(last().pose))); }

    public void popPose() { if (stack.size() > 1) stack.removeLast(); }

    /**
     * Scales only the matrix; Minecraft's PoseStack also updates the pose's normal matrix, absent
     * from this stub.
     */
    public void scale(float x, float y, float z) { last().pose.scale(x, y, z); }

    public void translate(double x, double y, double z) { last().pose.translate((float) x, (float) y, (float) z); }

    public void rotateDegrees(com.mojang.math.Axis axis, float degrees) { last().pose.rotate(axis.rotationDegrees(degrees)); }
}
