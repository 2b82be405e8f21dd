// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: only what this project calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
    /** Whether the box is in view; the stand-in frustum sees everything. */
    public boolean isVisible(net.minecraft.world.phys.AABB box) { return true; }
}
