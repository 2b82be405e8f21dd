// Stand-in for Minecraft's net.minecraft.core.particles.BlockParticleOption: only what this project calls.
package net.minecraft.core.particles;

public class BlockParticleOption implements ParticleOptions {
    /**
     * Kept but never returned, unlike the game's getType.
     */
    private final ParticleType<BlockParticleOption> type;
    private final net.minecraft.world.level.block.state.BlockState state;
    public BlockParticleOption(ParticleType<BlockParticleOption> type, net.minecraft.world.level.block.state.BlockState state) { this.type = type; this.state = state; }
    public net.minecraft.world.level.block.state.BlockState getState() { return state; }
}
