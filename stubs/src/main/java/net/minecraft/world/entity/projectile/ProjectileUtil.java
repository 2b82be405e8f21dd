// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: only what this project calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
    /**
     * The entity the segment from {@code from} to {@code to} meets first, among those in {@code box}
     * passing {@code filter}, each grown by {@code inflate}; null when it meets none.
     */
    public static net.minecraft.world.phys.EntityHitResult getEntityHitResult(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity shooter,
            net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, net.minecraft.world.phys.AABB box,
            java.util.function.Predicate<net.minecraft.world.entity.Entity> filter, float inflate) {
        net.minecraft.world.entity.Entity best = null;
        double bestT = Double.MAX_VALUE;
        net.minecraft.world.phys.Vec3 step = to.subtract(from);
        int n = Math.max(1, (int) Math.ceil(step.length() * 8));
        for (net.minecraft.world.entity.Entity e : level.getEntities(shooter, box, filter)) {
            net.minecraft.world.phys.AABB hit = e.getBoundingBox().inflate(inflate);
            for (int i = 0; i <= n; i++) {
                double t = i / (double) n;
                if (hit.contains(from.add(step.scale(t)))) {
                    if (t < bestT) { bestT = t; best = e; }
                    break;
                }
            }
        }
        return best == null ? null : new net.minecraft.world.phys.EntityHitResult(best);
    }
}
