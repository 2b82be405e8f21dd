// Stand-in for Minecraft's net.minecraft.world.level.dimension.LevelStem: only what this project calls.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A level's blueprint: its dimension type, generator and, optionally, its own seed. */
public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator, OptionalLong seedOverride) {

    public LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
        this(type, generator, OptionalLong.empty());
    }
}
