// Stand-in for Minecraft's net.minecraft.world.level.levelgen.FlatLevelSource: only what this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/** The flat world generator. */
public class FlatLevelSource extends ChunkGenerator {
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        // Null biome source, unlike Minecraft.
        super(null);
        this.settings = settings;
    }

    public FlatLevelGeneratorSettings settings() {
        return settings;
    }
}
