// Stand-in for Minecraft's net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPreset: only what this project calls.
package net.minecraft.world.level.levelgen.flat;

/** A named flat world. */
public class FlatLevelGeneratorPreset {
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelGeneratorPreset(FlatLevelGeneratorSettings settings) {
        this.settings = settings;
    }

    public FlatLevelGeneratorSettings settings() {
        return settings;
    }
}
