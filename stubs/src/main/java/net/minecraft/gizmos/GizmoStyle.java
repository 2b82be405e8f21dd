// Stand-in for Minecraft's net.minecraft.gizmos.GizmoStyle: only what this project calls.
package net.minecraft.gizmos;

public class GizmoStyle {
}
