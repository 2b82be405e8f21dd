// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.DismountHelper: only what this project calls.
package net.minecraft.world.entity.vehicle;

public class DismountHelper {
    /** A spot to stand on at {@code pos}: the block's bottom centre when it has room, else none. */
    public static net.minecraft.world.phys.Vec3 findSafeDismountLocation(net.minecraft.world.entity.EntityType<?> type, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, boolean allowWater) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty() ? net.minecraft.world.phys.Vec3.atBottomCenterOf(pos) : null;
    }

    public static boolean canDismountTo(net.minecraft.world.level.Level level, net.minecraft.world.phys.Vec3 spot, net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.Pose pose) {
        return true;
    }
}
