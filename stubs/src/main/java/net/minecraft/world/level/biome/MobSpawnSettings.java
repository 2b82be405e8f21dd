// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: only what this project calls.
package net.minecraft.world.level.biome;

public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings();

    /** One spawn entry: the type, and how many come together. */
    public record SpawnerData(net.minecraft.world.entity.EntityType<?> type, int minCount, int maxCount) {}

    private final java.util.Map<net.minecraft.world.entity.MobCategory, net.minecraft.util.random.WeightedList<SpawnerData>> spawners = new java.util.EnumMap<>(net.minecraft.world.entity.MobCategory.class);

    public net.minecraft.util.random.WeightedList<SpawnerData> getMobsToSpawn(net.minecraft.world.entity.MobCategory category) {
        // Always empty here; Minecraft gives each biome's spawns.
        return spawners.getOrDefault(category, net.minecraft.util.random.WeightedList.of());
    }
}
