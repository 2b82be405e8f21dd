// Stand-in for Minecraft's net.minecraft.world.level.ExplosionDamageCalculator: only what this project calls.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
    /** How much a block and its fluid resist a blast ray; nothing for empty air. */
    public java.util.Optional<Float> getBlockExplosionResistance(ServerExplosion explosion, BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.material.FluidState fluid) {
        // Ignores fluid resistance; Minecraft takes the greater of both.
        return state.isAir() && fluid.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(state.getBlock().explosionResistance());
    }

    /** Whether a ray with {@code power} left breaks this block: every block it reaches. */
    public boolean shouldBlockExplode(ServerExplosion explosion, BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state, float power) {
        return true;
    }
}
