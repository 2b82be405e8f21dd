package com.melnevex.portals.dim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Saved state used at startup to decide which runtime-owned dimensions must be restored: which
 * runtime dimension each player was last saved in, and whether each dimension held persistent
 * tickets or forced chunks when it was last saved.
 */
public final class LazyDimensionData extends SavedData {

    /** The runtime dimension each player was in when last saved; absent if not in one. */
    private final Map<UUID, Identifier> residents;

    /**
     * Per dimension, whether it held persistent tickets or forced chunks when it was last saved.
     */
    private final Map<Identifier, Boolean> residency;

    /**
     * Both fields are optional with empty defaults, so a file written without one of them still
     * loads, as an empty map.
     */
    static final Codec<LazyDimensionData> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.unboundedMap(UUIDUtil.STRING_CODEC, Identifier.CODEC)
            .optionalFieldOf("residents", Map.of()).forGetter(s -> s.residents),
        Codec.unboundedMap(Identifier.CODEC, Codec.BOOL)
            .optionalFieldOf("saved_tickets", Map.of()).forGetter(s -> s.residency)
    ).apply(i, LazyDimensionData::new));

    public static final SavedDataType<LazyDimensionData> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath(PortalTicketSink.MOD_ID, "lazy_dimensions"),
        LazyDimensionData::new, CODEC);

    public LazyDimensionData() {
        this(Map.of(), Map.of());
    }

    private LazyDimensionData(Map<UUID, Identifier> residents, Map<Identifier, Boolean> residency) {
        // Copied into mutable maps because the codec and the no-argument constructor may hand over
        // immutable ones.
        this.residents = new HashMap<>(residents);
        this.residency = new HashMap<>(residency);
    }

    public static LazyDimensionData get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Why {@code dimension} must be restored at startup, or {@link Optional#empty()} if it may stay
     * unloaded.
     */
    public Optional<String> whyRestore(Identifier dimension) {
        // A logged-out resident outranks a recorded false, so a dimension with no tickets is still
        // restored while someone was last saved inside it.
        if (residents.containsValue(dimension)) {
            return Optional.of("a player logged out inside");
        }
        Boolean residue = residency.get(dimension);
        // Never recorded counts as a reason to restore: with no saved record, loading it is the
        // only way to learn what it holds.
        if (residue == null) {
            return Optional.of("nothing is recorded about it yet");
        }
        if (residue) {
            return Optional.of("it holds forced chunks or saved tickets");
        }
        return Optional.empty();
    }

    /**
     * Records the runtime dimension a player was in when saved; {@code null} means the player was
     * not in one.
     */
    public void playerSaved(UUID player, @Nullable Identifier runtimeDimension) {
        // Both remove and put return the previous value, so one comparison tells whether the
        // recorded dimension changed and the data needs saving.
        Identifier before = runtimeDimension == null
            ? residents.remove(player)
            : residents.put(player, runtimeDimension);
        if (!Objects.equals(before, runtimeDimension)) {
            setDirty();
        }
    }

    /** Records whether a level held persistent tickets or forced chunks when it was saved. */
    public void levelSaved(Identifier dimension, boolean holdsSavedTickets) {
        // put returns the previous Boolean, or null the first time; null never equals the new
        // value, so the first record always marks the data dirty.
        if (!Boolean.valueOf(holdsSavedTickets).equals(residency.put(dimension, holdsSavedTickets))) {
            setDirty();
        }
    }

    /** Drops everything recorded about {@code dimension}. */
    public void forget(Identifier dimension) {
        boolean changed = residency.remove(dimension) != null;
        // A player can still be mapped to the dimension after its residency entry is gone, so both
        // maps are checked and either change marks it dirty.
        changed |= residents.values().removeIf(dimension::equals);
        if (changed) {
            setDirty();
        }
    }

    /** How many players are recorded as last saved in this dimension. */
    public int residents(Identifier dimension) {
        // Counts values, so several players in the same dimension each add one.
        return (int) residents.values().stream().filter(dimension::equals).count();
    }
}
