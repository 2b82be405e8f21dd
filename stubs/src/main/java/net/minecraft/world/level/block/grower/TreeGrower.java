// Stand-in for Minecraft's net.minecraft.world.level.block.grower.TreeGrower: only what this project calls.
package net.minecraft.world.level.block.grower;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.level.levelgen.feature.Feature;

/** Names the tree features a sapling grows into; the stand-in grows nothing. */
public final class TreeGrower {
    private final String name;
    private final WeightedList<ResourceKey<Feature<?>>> trees;
    private final WeightedList<ResourceKey<Feature<?>>> megaTrees;
    private final WeightedList<ResourceKey<Feature<?>>> flowerTrees;
    private final ResourceKey<Feature<?>> fallback;

    public TreeGrower(String name, WeightedList<ResourceKey<Feature<?>>> trees, WeightedList<ResourceKey<Feature<?>>> megaTrees,
                      WeightedList<ResourceKey<Feature<?>>> flowerTrees, ResourceKey<Feature<?>> fallback) {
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
