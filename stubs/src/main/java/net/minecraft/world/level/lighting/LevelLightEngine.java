// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: only what this project calls.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
    /** The listener of one layer; the stand-in's engine has no light, so the dummy one. */
    public LayerLightEventListener getLayerListener(net.minecraft.world.level.LightLayer layer) { return LayerLightEventListener.DummyLightLayerEventListener.INSTANCE; }
    private static final net.minecraft.world.level.LevelHeightAccessor DEFAULT_HEIGHTS = new net.minecraft.world.level.LevelHeightAccessor() { };
    protected final net.minecraft.world.level.LevelHeightAccessor levelHeightAccessor;

    /** A light engine over no chunks. */
    public LevelLightEngine() {
        this.levelHeightAccessor = DEFAULT_HEIGHTS;
    }

    /**
     * blockLight and skyLight are ignored here; Minecraft builds a block light engine and a sky
     * light engine for whichever flag is true.
     */
    public LevelLightEngine(net.minecraft.world.level.chunk.LightChunkGetter chunkSource, boolean blockLight, boolean skyLight) {
        this.levelHeightAccessor = chunkSource == null ? DEFAULT_HEIGHTS : chunkSource.getLevel();
    }

    // The stand-in computes no light: these take the call and keep nothing.
    public void checkBlock(net.minecraft.core.BlockPos pos) { }
    public boolean hasLightWork() { return false; }
    public int runLightUpdates() { return 0; }
    public void updateSectionStatus(net.minecraft.core.SectionPos pos, boolean sectionEmpty) { }
    public void setLightEnabled(net.minecraft.world.level.ChunkPos pos, boolean enable) { }
    public void propagateLightSources(net.minecraft.world.level.ChunkPos pos) { }
    public void queueSectionData(net.minecraft.world.level.LightLayer layer, net.minecraft.core.SectionPos pos, net.minecraft.world.level.chunk.DataLayer data) { }
    public void retainData(net.minecraft.world.level.ChunkPos pos, boolean retain) { }
    /** Light sections reach one section below and one above the level's block sections. */
    public int getLightSectionCount() { return levelHeightAccessor.getSectionsCount() + 2; }
    public int getMinLightSection() { return levelHeightAccessor.getMinSectionY() - 1; }
    public int getMaxLightSection() { return getMinLightSection() + getLightSectionCount(); }
}
