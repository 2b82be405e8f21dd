package com.melnevex.portals.dim;

import com.melnevex.portals.dim.planet.PlanetBiomeSource;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The deferred registration for the mod's own chunk generators and biome sources.
 */
public final class PortalChunkGenerators {

	/** This mod's registry namespace. */
	public static final String MOD_ID = "melnevex_portals";

	/**
	 * Holder of static registrations; never instantiated.
	 */
	private PortalChunkGenerators() {
	}

	/** The chunk-generator registry, deferred-registered on the mod's namespace. */
	public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
			DeferredRegister.create(Registries.CHUNK_GENERATOR, MOD_ID);

	/** The void chunk generator. */
	public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<VoidChunkGenerator>> VOID =
			CHUNK_GENERATORS.register("void", () -> VoidChunkGenerator.CODEC);

	/** The spherical-body generator. */
	public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<PlanetChunkGenerator>> PLANET =
			CHUNK_GENERATORS.register("planet", () -> PlanetChunkGenerator.CODEC);

	/** The biome-source registry, deferred-registered on the mod's namespace. */
	public static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
			DeferredRegister.create(Registries.BIOME_SOURCE, MOD_ID);

	/** The planet biome source. */
	public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<PlanetBiomeSource>> PLANET_BIOMES =
			BIOME_SOURCES.register("planet", () -> PlanetBiomeSource.CODEC);

	/**
	 * Registers the generators and biome sources on the mod bus.
	 */
	public static void register(IEventBus modBus) {
		// Both registers must be attached to the mod bus before registry events fire, or the
		// holders never resolve.
		CHUNK_GENERATORS.register(modBus);
		BIOME_SOURCES.register(modBus);
	}
}
