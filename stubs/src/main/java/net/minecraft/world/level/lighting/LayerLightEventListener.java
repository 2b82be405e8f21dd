// Stand-in for Minecraft's net.minecraft.world.level.lighting.LayerLightEventListener: only what this project calls.
package net.minecraft.world.level.lighting;

/**
 * Declares the per-layer light queries and updates; the dummy listener answers every query with no
 * data, no light and no pending work, and ignores updates.
 */
public interface LayerLightEventListener {
    net.minecraft.world.level.chunk.@org.jspecify.annotations.Nullable DataLayer getDataLayerData(net.minecraft.core.SectionPos pos);
    int getLightValue(net.minecraft.core.BlockPos pos);
    void checkBlock(net.minecraft.core.BlockPos pos);
    boolean hasLightWork();
    int runLightUpdates();
    void updateSectionStatus(net.minecraft.core.SectionPos pos, boolean empty);
    void setLightEnabled(net.minecraft.world.level.ChunkPos pos, boolean enable);
    void propagateLightSources(net.minecraft.world.level.ChunkPos pos);

    /** The listener of a layer a level does not have: no light, no work. */
    enum DummyLightLayerEventListener implements LayerLightEventListener {
        INSTANCE;

        @Override public net.minecraft.world.level.chunk.DataLayer getDataLayerData(net.minecraft.core.SectionPos pos) { return null; }
        @Override public int getLightValue(net.minecraft.core.BlockPos pos) { return 0; }
        @Override public void checkBlock(net.minecraft.core.BlockPos pos) { }
        @Override public boolean hasLightWork() { return false; }
        @Override public int runLightUpdates() { return 0; }
        @Override public void updateSectionStatus(net.minecraft.core.SectionPos pos, boolean empty) { }
        @Override public void setLightEnabled(net.minecraft.world.level.ChunkPos pos, boolean enable) { }
        @Override public void propagateLightSources(net.minecraft.world.level.ChunkPos pos) { }
    }
}
