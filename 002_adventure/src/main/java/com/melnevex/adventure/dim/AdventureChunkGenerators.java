/*
 * Registers the Backrooms chunk generator's codec in the chunk-generator registry under the
 * melnevex_adventure namespace. The entry is only added once register(IEventBus) has hooked the
 * deferred register onto the mod bus; after that, BACKROOMS resolves to
 * BackroomsChunkGenerator.CODEC.
 */
package com.melnevex.adventure.dim;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers custom chunk generators (deferred, NeoForge registry object). */
public final class AdventureChunkGenerators {

    public static final String MOD_ID = "melnevex_adventure";

    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, MOD_ID);

    /**
     * backrooms_level0 is the type id the codec is stored under. The supplier hands back the one
     * shared CODEC instead of building a new one.
     */
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<BackroomsChunkGenerator>> BACKROOMS =
            CHUNK_GENERATORS.register("backrooms_level0", () -> BackroomsChunkGenerator.CODEC);

    private AdventureChunkGenerators() {
    }

    /** Attaches the chunk generator register to the given mod event bus. */
    public static void register(IEventBus modBus) {
        CHUNK_GENERATORS.register(modBus);
    }
}
