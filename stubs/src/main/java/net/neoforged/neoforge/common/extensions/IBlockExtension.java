// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.IBlockExtension: only what this project calls.
package net.neoforged.neoforge.common.extensions;

public interface IBlockExtension {
    /** Light a block emits at a position; by default the state's own emission. */
    default int getLightEmission(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return state.getLightEmission();
    }
}
