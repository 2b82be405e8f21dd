// Stand-in for Minecraft's net.minecraft.world.entity.PositionPath: only what this project calls.
package net.minecraft.world.entity;

public class PositionPath {
    private final net.minecraft.world.phys.Vec3 end;

    public PositionPath(net.minecraft.world.phys.Vec3 end) { this.end = end; }

    public net.minecraft.world.phys.Vec3 endPosition() { return end; }
}
