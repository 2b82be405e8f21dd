// Stand-in for Minecraft's net.minecraft.world.entity.ai.util.DefaultRandomPos: only what this project calls.
package net.minecraft.world.entity.ai.util;

public class DefaultRandomPos {
    /** A spot up to {@code horizontal} blocks away from {@code away}, on the mob's far side; null when it cannot move. */
    public static net.minecraft.world.phys.Vec3 getPosAway(net.minecraft.world.entity.PathfinderMob mob, int horizontal, int vertical, net.minecraft.world.phys.Vec3 away) {
        net.minecraft.world.phys.Vec3 dir = mob.position().subtract(away);
        if (dir.lengthSqr() < 1.0E-6) return null;
        // Fixed distance here; Minecraft's picks randomly.
        dir = new net.minecraft.world.phys.Vec3(dir.x, 0, dir.z).normalize().scale(horizontal);
        return mob.position().add(dir);
    }
}
