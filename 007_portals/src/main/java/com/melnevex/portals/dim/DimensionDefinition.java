package com.melnevex.portals.dim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * One dimension's complete identity: its level key, its type, its generator, and its creation ordinal.
 *
 * <p>{@link Ownership#EXTERNAL} marks a dimension adopted from an existing data pack that the mod did
 * not create.
 *
 * @param id        the dimension id (also the level key's location)
 * @param type      the dimension type resource key
 * @param generator how the generator is built
 * @param ordinal   creation ordinal, ascending across the catalog
 * @param ownership whether the mod owns this dimension
 */
public record DimensionDefinition(Identifier id, ResourceKey<DimensionType> type, GeneratorSpec generator,
								  int ordinal, Ownership ownership) {

	/**
	 * How much the mod may touch a dimension.
	 *
	 * <ul>
	 *   <li>{@code RUNTIME} - created by the mod.</li>
	 *   <li>{@code EXTERNAL} - adopted from a pre-existing data pack.</li>
	 * </ul>
	 */
	public enum Ownership {
		/** Created by the mod. */
		RUNTIME,
		/** Adopted from an existing data pack. */
		EXTERNAL;

		/** Codec storing the ownership as its lowercase name. */
		public static final Codec<Ownership> CODEC = Codec.STRING.comapFlatMap(
				name -> {
					// Matching ignores case, so "Runtime" and "RUNTIME" both load; writing always
					// uses lowercase.
					for (Ownership value : values()) {
						if (value.name().equalsIgnoreCase(name)) {
							return DataResult.success(value);
						}
					}
					return DataResult.error(() -> "unknown dimension ownership: " + name);
				},
				value -> value.name().toLowerCase(Locale.ROOT)
		);
	}

	/** The saved shape: identity, generator, ordinal and an optional ownership. An absent ownership is
	 * derived from the generator by {@link #legacyOwnership(GeneratorSpec)}. */
	public static final Codec<DimensionDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Identifier.CODEC.fieldOf("id").forGetter(DimensionDefinition::id),
			ResourceKey.codec(Registries.DIMENSION_TYPE).fieldOf("type").forGetter(DimensionDefinition::type),
			GeneratorSpec.CODEC.fieldOf("generator").forGetter(DimensionDefinition::generator),
			Codec.INT.optionalFieldOf("ordinal", 0).forGetter(DimensionDefinition::ordinal),
			Ownership.CODEC.optionalFieldOf("ownership").forGetter(value -> Optional.of(value.ownership))
	).apply(instance, DimensionDefinition::fromFields));

	/** A runtime-owned definition. */
	public DimensionDefinition(Identifier id, ResourceKey<DimensionType> type, GeneratorSpec generator, int ordinal) {
		// Omitting ownership means the mod created the dimension.
		this(id, type, generator, ordinal, Ownership.RUNTIME);
	}

	/** The canonical constructor rejects null members and a negative ordinal. */
	public DimensionDefinition {
		if (id == null || type == null || generator == null || ownership == null) {
			throw new IllegalArgumentException("dimension definition fields must not be null");
		}
		// The codec defaults a missing ordinal to 0, which passes this check.
		if (ordinal < 0) {
			throw new IllegalArgumentException("ordinal must not be negative");
		}
	}

	/** @return the level key of this dimension */
	public ResourceKey<Level> levelKey() {
		return ResourceKey.create(Registries.DIMENSION, id);
	}

	/**
	 * Builds the definition of a dimension that already exists in an installed data pack: it is adopted
	 * with an external generator spec.
	 *
	 * @param id      the existing dimension's id
	 * @param type    its dimension type as authored
	 * @param ordinal its creation ordinal (>= 0)
	 * @return an EXTERNAL-owned definition
	 */
	public static DimensionDefinition adoptExisting(Identifier id, ResourceKey<DimensionType> type, int ordinal) {
		// The generator is EXTERNAL too, so no mod generator is built for an adopted dimension.
		return new DimensionDefinition(id, type, GeneratorSpec.external(), ordinal, Ownership.EXTERNAL);
	}

	/** @return the generator's preset id, if any */
	public Optional<Identifier> generatorPreset() {
		return generator.preset();
	}

	/** @return whether the mod owns this dimension */
	public boolean isRuntimeOwned() {
		return ownership == Ownership.RUNTIME;
	}

	/** Maps an absent on-disk ownership: a zero-seed flat generator without a preset is EXTERNAL,
	 * everything else RUNTIME. */
	private static Ownership legacyOwnership(GeneratorSpec generator) {
		// Saves without an ownership field fall back to this rule: only a FLAT generator with seed
		// 0 and no preset counts as EXTERNAL.
		return generator.kind() == GeneratorSpec.Kind.FLAT
				&& generator.seed() == 0L
				&& generator.preset().isEmpty()
				? Ownership.EXTERNAL : Ownership.RUNTIME;
	}

	/**
	 * The raw types match the codec's apply signature; the cast relies on the field being decoded
	 * by Ownership.CODEC.
	 */
	@SuppressWarnings("unchecked")
	private static DimensionDefinition fromFields(Identifier id, ResourceKey type, GeneratorSpec generator,
										  Integer ordinal, Optional ownership) {
		// The Integer ordinal unboxes here; the codec default makes it non-null.
		return new DimensionDefinition(id, type, generator, ordinal,
				(Ownership) ownership.orElseGet(() -> legacyOwnership(generator)));
	}
}
