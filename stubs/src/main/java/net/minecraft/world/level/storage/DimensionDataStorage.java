// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: only what this project calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** A level's saved data, held in memory by type. */
public class DimensionDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();
    /** The level whose data this is, handed to level-taking saved data types; null when none. */
    private final net.minecraft.server.level.ServerLevel level;

    public DimensionDataStorage() {
        this(null);
    }

    public DimensionDataStorage(net.minecraft.server.level.ServerLevel level) {
        this.level = level;
    }

    /**
     * Never reads from disk here; Minecraft loads the saved file before making fresh data.
     */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, t -> t.levelConstructor().apply(level));
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        return (T) cache.get(type);
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, data);
    }
}
