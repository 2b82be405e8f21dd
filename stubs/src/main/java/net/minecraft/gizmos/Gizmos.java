// Stand-in for Minecraft's net.minecraft.gizmos.Gizmos: only what this project calls.
package net.minecraft.gizmos;

public class Gizmos {
}
