package com.melnevex.adventure.creature;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jspecify.annotations.Nullable;

/**
 * Where a creature may spawn beyond its placement rule: an optional band of water depth and a
 * range of block light. Every spawn rule of a {@link Creature} is AND-ed with these.
 *
 * @param depth    the band of water depth it lives in, if any
 * @param minLight the least raw brightness it spawns at
 * @param maxLight the most raw brightness it spawns at
 */
public record SpawnConditions(Optional<DepthBand> depth, int minLight, int maxLight) {

    /**
     * One entry per type; set replaces the old entry. Creatures with no entry are held to nothing
     * extra here.
     */
    private static final Map<EntityType<?>, SpawnConditions> BY_TYPE = new HashMap<>();

    /** The conditions set for {@code type}, or {@code null} when it has none. */
    public static @Nullable SpawnConditions of(EntityType<?> type) {
        return BY_TYPE.get(type);
    }

    /** Sets the conditions for {@code type}, replacing any set before. */
    public static void set(EntityType<?> type, SpawnConditions conditions) {
        BY_TYPE.put(type, conditions);
    }

    /** Whether a spawn at {@code pos} meets these conditions. */
    public boolean allows(ServerLevelAccessor level, BlockPos pos, EntitySpawnReason reason) {
        // The depth count is capped at the band's maximum, and at least 1, so the scan stops just
        // past it. For a 30 to 320 band, a 400-deep spot reads 321 and fails. A spot out of water
        // reads 0.
        if (depth.isPresent() && !depth.get().contains(WaterDepth.at(level, pos, Math.max(depth.get().max(), 1)))) {
            return false;
        }
        // Spawns that ignore light (eggs, commands, buckets) are not held to the light range.
        if (EntitySpawnReason.ignoresLightRequirements(reason)) {
            return true;
        }
        // A darkening of 0 counts sky light at full strength whatever the time of day. The result
        // is the larger of sky light and block light.
        int light = level.getRawBrightness(pos, 0);
        return light >= minLight && light <= maxLight;
    }
}
