package com.melnevex.portals.dim;

import com.melnevex.portals.dim.planet.PlanetSettings;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/**
 * How a portal dimension's chunk generator is built, kept as plain data inside the {@link
 * DimensionDefinition} so it saves and loads with the world.
 *
 * @param kind   which generator shape to build
 * @param seed   the world seed
 * @param preset the preset id, if any; for {@code NOISE}, the noise-settings preset id (default
 *               {@code minecraft:overworld})
 * @param planet for {@code PLANET}, the spherical-body settings the generator is built from; absent for
 *               every other kind
 */
public record GeneratorSpec(Kind kind, long seed, Optional<Identifier> preset,
							Optional<PlanetSettings> planet) {

	/** The built-in generator shapes. */
	public enum Kind {
		/** A classic flat world. */
		FLAT,
		/** A noise-driven terrain world. */
		NOISE,
		/** An empty void. */
		VOID,
		/** A debug world. */
		DEBUG,
		/** A spherical body built with {@link GeneratorSpec#planet(PlanetSettings)}. */
		PLANET,
		/** A dimension installed by an existing data pack that the mod did not create. */
		EXTERNAL;

		/** Codec storing the kind as its lowercase name. */
		public static final Codec<Kind> CODEC = Codec.STRING.comapFlatMap(
				name -> {
					// Case-insensitive on read, lowercase on write, so saves round-trip.
					for (Kind kind : values()) {
						if (kind.name().equalsIgnoreCase(name)) {
							return DataResult.success(kind);
						}
					}
					return DataResult.error(() -> "unknown generator kind: " + name);
				},
				kind -> kind.name().toLowerCase(Locale.ROOT)
		);

		/** @return true if this kind is cheap to generate */
		public boolean isCheap() {
			// PLANET, NOISE and EXTERNAL are not counted as cheap.
			return this == FLAT || this == VOID || this == DEBUG;
		}
	}

	/** Stored as its kind, seed, optional preset and, for a planet, its settings. */
	public static final Codec<GeneratorSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Kind.CODEC.fieldOf("kind").forGetter(GeneratorSpec::kind),
			Codec.LONG.optionalFieldOf("seed", 0L).forGetter(GeneratorSpec::seed),
			Identifier.CODEC.optionalFieldOf("preset").forGetter(GeneratorSpec::preset),
			PlanetSettings.CODEC.optionalFieldOf("planet").forGetter(GeneratorSpec::planet)
	).apply(instance, GeneratorSpec::new));

	/** The canonical constructor: only a planet body carries planet settings, and a body must be given
	 * when its kind is {@code PLANET}. */
	public GeneratorSpec {
		if (kind == null || preset == null || planet == null) {
			throw new IllegalArgumentException("generator spec fields must not be null");
		}
		// Planet settings must be present for PLANET and absent for every other kind; any mismatch
		// throws.
		if ((kind == Kind.PLANET) != planet.isPresent()) {
			throw new IllegalArgumentException("planet settings are required for, and only for, a planet generator");
		}
	}

	/** A non-planet spec that names no body. */
	public GeneratorSpec(Kind kind, long seed, Optional<Identifier> preset) {
		// Passing Kind.PLANET here always throws, since no settings are given.
		this(kind, seed, preset, Optional.empty());
	}

	/** A classic flat world. @param seed the seed */
	public static GeneratorSpec flat(long seed) {
		return new GeneratorSpec(Kind.FLAT, seed, Optional.empty());
	}

	/** An empty void. @param seed the seed */
	public static GeneratorSpec voidWorld(long seed) {
		return new GeneratorSpec(Kind.VOID, seed, Optional.empty());
	}

	/**
	 * A noise world.
	 *
	 * @param seed     the seed
	 * @param settings the noise-settings preset, or empty for the default {@code minecraft:overworld}
	 */
	public static GeneratorSpec noise(long seed, Optional<Identifier> settings) {
		return new GeneratorSpec(Kind.NOISE, seed, settings);
	}

	/**
	 * A planetary body.
	 *
	 * @param settings the shared body settings; its seed is also the generator seed
	 */
	public static GeneratorSpec planet(PlanetSettings settings) {
		// The spec seed is taken from the settings, so the two cannot disagree.
		return new GeneratorSpec(Kind.PLANET, settings.seed(), Optional.empty(), Optional.of(settings));
	}

	/**
	 * The shape recorded for a dimension installed by an external data pack: no generator of the mod's
	 * own. Its actual type key rides in the {@link DimensionDefinition}, not here.
	 */
	public static GeneratorSpec external() {
		// The seed of 0 and empty preset are fixed placeholders for this kind.
		return new GeneratorSpec(Kind.EXTERNAL, 0L, Optional.empty());
	}

	/** Default noise preset when none is named. */
	public static final Identifier DEFAULT_NOISE_SETTINGS = Identifier.withDefaultNamespace("overworld");
	/** Default flat preset when none is named. */
	public static final Identifier DEFAULT_FLAT_PRESET = Identifier.withDefaultNamespace("classic_flat");

	/** @return the noise-settings registry key for this spec's preset (falls back to the default) */
	public Optional<ResourceKey<NoiseGeneratorSettings>> noiseSettingsKey() {
		// This is never empty: with no preset it uses minecraft:overworld, even for kinds that are
		// not NOISE.
		return Optional.of(ResourceKey.create(Registries.NOISE_SETTINGS, preset.orElse(DEFAULT_NOISE_SETTINGS)));
	}
}
