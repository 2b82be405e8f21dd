// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.Feature: only what this project calls.
package net.minecraft.world.level.levelgen.feature;

public class Feature<T> {
    public Feature() {
    }

    public Feature(com.mojang.serialization.Codec<T> codec) {
    }

    /** Places the feature; true when something was placed. */
    public boolean place(FeaturePlaceContext<T> context) {
        // Never places; abstract in Minecraft.
        return false;
    }
}
