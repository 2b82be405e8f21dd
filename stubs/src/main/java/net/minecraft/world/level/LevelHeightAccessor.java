// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: only what this project calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** A plain height range from {@code minY}, {@code height} blocks tall. */
    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override public int getMinY() { return minY; }
            @Override public int getHeight() { return height; }
        };
    }
    default int getMinSectionY() { return getMinY() >> 4; }
    default int getSectionsCount() { return getHeight() >> 4; }
    default int getMaxSectionY() { return getMinSectionY() + getSectionsCount() - 1; }
    default int getSectionYFromSectionIndex(int index) { return index + (getMinY() >> 4); }
    /**
     * Fixed at -64 and 384 here, where Minecraft leaves the minimum Y and height to each
     * implementation.
     */
    default int getMinY() { return -64; }
    default int getHeight() { return 384; }
    default int getMaxY() { return getMinY() + getHeight() - 1; }
    default boolean isOutsideBuildHeight(net.minecraft.core.BlockPos pos) { return pos.getY() < getMinY() || pos.getY() > getMaxY(); }
    default int getSectionIndex(int y) { return (y >> 4) - (getMinY() >> 4); }
}
