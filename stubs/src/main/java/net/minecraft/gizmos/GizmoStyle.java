// Stand-in for Minecraft's net.minecraft.gizmos.GizmoStyle: only what this project calls.
package net.minecraft.gizmos;

/** How a debug gizmo is drawn: its outline colour and width, and its fill. */
public record GizmoStyle(int stroke, float width, int fill) {
    public static GizmoStyle stroke(int argb, float width) {
        return new GizmoStyle(argb, width, 0);
    }

    public static GizmoStyle fill(int argb) {
        return new GizmoStyle(0, 0f, argb);
    }
}
