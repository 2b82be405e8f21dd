package com.melnevex.portals.dim;

import com.melnevex.portals.portal.PortalRegistry;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The per-world saved data that owns both the {@link DimensionCatalog} and the {@link PortalRegistry},
 * saved together in one document.
 */
public final class PortalWorldData extends SavedData {

	/**
	 * The catalog and the registry are saved together under "dimensions" and "portals".
	 */
	static final Codec<PortalWorldData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			DimensionCatalog.CODEC.fieldOf("dimensions").forGetter(data -> data.catalog),
			PortalRegistry.CODEC.fieldOf("portals").forGetter(data -> data.portals)
	).apply(instance, PortalWorldData::new));

	/** The saved-data type. */
	public static final SavedDataType<PortalWorldData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("melnevex_portals", "world_data"),
			PortalWorldData::new,
			CODEC
	);

	private final DimensionCatalog catalog;
	private final PortalRegistry portals;

	/** Creates the empty data a fresh world starts with. */
	public PortalWorldData() {
		// A fresh world starts with catalog ordinals at 0 and an empty registry.
		this(new DimensionCatalog(), new PortalRegistry());
	}

	/**
	 * The given objects are stored as they are; later changes to them affect this data directly.
	 */
	public PortalWorldData(DimensionCatalog catalog, PortalRegistry portals) {
		this.catalog = catalog;
		this.portals = portals;
	}

	/** @return the dimension catalog */
	public DimensionCatalog catalog() {
		return catalog;
	}

	/** @return the portal registry */
	public PortalRegistry portals() {
		return portals;
	}

	/** Marks the data dirty so the next save writes it out; call after mutating the catalog or registry. */
	public void touch() {
		// Changes made through catalog() or portals() are not tracked on their own, so without
		// this call they are not saved.
		setDirty();
	}
}
