// Stand-in for Minecraft's net.minecraft.world.level.block.grower.TreeGrower: only what this project calls.
package net.minecraft.world.level.block.grower;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** Names the tree features a sapling grows into; the stand-in grows nothing. */
public final class TreeGrower {
    private final String name;
    private final WeightedList<ResourceKey<ConfiguredFeature<?, ?>>> trees;
    private final WeightedList<ResourceKey<ConfiguredFeature<?, ?>>> megaTrees;
    private final WeightedList<ResourceKey<ConfiguredFeature<?, ?>>> flowerTrees;
    private final ResourceKey<ConfiguredFeature<?, ?>> fallback;

    public TreeGrower(String name, WeightedList<ResourceKey<ConfiguredFeature<?, ?>>> trees, WeightedList<ResourceKey<ConfiguredFeature<?, ?>>> megaTrees,
                      WeightedList<ResourceKey<ConfiguredFeature<?, ?>>> flowerTrees, ResourceKey<ConfiguredFeature<?, ?>> fallback) {
        this.name = name;
        this.trees = trees;
        this.megaTrees = megaTrees;
        this.flowerTrees = flowerTrees;
        this.fallback = fallback;
    }

    public String name() {
        return name;
    }
}
