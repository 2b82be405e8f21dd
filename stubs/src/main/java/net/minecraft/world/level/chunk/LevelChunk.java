// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: only what this project calls.
package net.minecraft.world.level.chunk;

public class LevelChunk extends ChunkAccess {
    private final net.neoforged.neoforge.common.world.AuxiliaryLightManager auxLightManager = new net.neoforged.neoforge.common.world.AuxiliaryLightManager();
    public net.neoforged.neoforge.common.world.AuxiliaryLightManager getAuxLightManager(net.minecraft.world.level.ChunkPos pos) { return auxLightManager; }
    /** Reads the biomes sent for this chunk; the stand-in's chunks keep no biomes. */
    public void replaceBiomes(net.minecraft.network.FriendlyByteBuf buffer) { }
    /** Takes the blocks sent for chunk (x, z); the stand-in's packets carry none. */
    public void replaceWithPacketData(int x, int z, net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData data) { }
    private net.minecraft.world.level.Level level;

    /** A chunk of {@code level}, as tall as the level, whose blocks are the level's. */
    public LevelChunk(net.minecraft.world.level.Level level, net.minecraft.world.level.ChunkPos pos) {
        super(pos, level.getMinY(), level.getHeight());
        this.level = level;
    }

    public net.minecraft.world.level.Level getLevel() {
        return level;
    }
    /** The level's block at {@code pos} in this chunk's column (x and z are masked). */
    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        // Reads the level, unlike Minecraft, whose chunk reads its own sections.
        return level.getBlockState(new net.minecraft.core.BlockPos(getPos().getMinBlockX() + (pos.getX() & 15), pos.getY(), getPos().getMinBlockZ() + (pos.getZ() & 15)));
    }
    /** Its block entities by position: the level's in the chunk's column. */
    public java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> getBlockEntities() { return level.blockEntitiesIn(getPos()); }
    private final java.util.Map<Integer, LevelChunkSection> sections = new java.util.HashMap<>();
    /**
     * Any index makes a section, unlike Minecraft's fixed array.
     */
    public LevelChunkSection getSection(int index) { return sections.computeIfAbsent(index, i -> new LevelChunkSection(this, getSectionYFromSectionIndex(i) << 4)); }
}
