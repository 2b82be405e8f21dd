package com.melnevex.portals.mobs;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * An immutable index of linked portal pairs, per dimension and chunk, so that finding the
 * doorways near a position is a hash lookup.
 */
public final class MobDoorways {

	/**
	 * How far a doorway reaches from its aperture in every direction, in blocks.
	 */
	public static final double REACH = 32.0;

	/**
	 * A link spanning more chunks than this is kept in a separate list that is scanned on every
	 * lookup, instead of being entered into each chunk.
	 */
	static final int MAX_LISTED_CHUNKS = 1024;

	/**
	 * Shared empty result; safe to hand out because callers must treat returned arrays as
	 * immutable.
	 */
	static final DoorwayLink[] NONE = new DoorwayLink[0];

	/** An index with no links. */
	public static final MobDoorways EMPTY = new MobDoorways(Map.of(), 0);

	/** Indexed links, by the dimension of their near end. */
	private final Map<ResourceKey<Level>, Side> byDimension;

	/**
	 * Counted during building, so it equals the number of near ends indexed, one per direction of
	 * a pair.
	 */
	private final int links;

	private MobDoorways(Map<ResourceKey<Level>, Side> byDimension, int links) {
		this.byDimension = byDimension;
		this.links = links;
	}

	/**
	 * Every link between the paired endpoints of the given set: both ends open, linked to each
	 * other, and in different dimensions.
	 */
	public static MobDoorways of(Collection<PortalEndpoint> endpoints) {
		// A null or empty collection yields the shared empty index rather than a new one.
		if (endpoints == null || endpoints.isEmpty()) {
			return EMPTY;
		}
		Map<Identifier, PortalEndpoint> byId = new HashMap<>();
		for (PortalEndpoint endpoint : endpoints) {
			if (endpoint == null) {
				continue;
			}
			// A later endpoint with the same id replaces an earlier one.
			byId.put(endpoint.id(), endpoint);
		}
		Map<ResourceKey<Level>, Builder> builders = new HashMap<>();
		int links = 0;
		for (PortalEndpoint near : byId.values()) {
			if (!near.open() || near.link().isEmpty()) {
				continue;
			}
			PortalEndpoint far = byId.get(near.link().get());
			// Each pair is accepted once from each side, so a linked pair gives two links, one
			// indexed under each dimension. Links within a single dimension are skipped.
			if (far == null || !far.open() || far.link().filter(near.id()::equals).isEmpty() || far.dimension().equals(near.dimension())) {
				continue;
			}
			builders.computeIfAbsent(near.dimension(), dimension -> new Builder()).add(DoorwayLink.between(near, far));
			links++;
		}
		if (builders.isEmpty()) {
			return EMPTY;
		}
		Map<ResourceKey<Level>, Side> byDimension = new HashMap<>();
		builders.forEach((dimension, builder) -> byDimension.put(dimension, builder.build()));
		// The per-dimension sides are frozen and the map copied, so the finished index cannot
		// change after it is published.
		return new MobDoorways(Map.copyOf(byDimension), links);
	}

	/**
	 * Links whose near end lies in the dimension and reaches the chunk under the position.
	 *
	 * @return an array the caller must treat as immutable, possibly shared between every entity
	 *         standing in the same chunk
	 */
	public DoorwayLink[] near(ResourceKey<Level> dimension, double x, double z) {
		Side side = byDimension.get(dimension);
		if (side == null) {
			return NONE;
		}
		// Flooring before the shift keeps negative coordinates in the right chunk: x = -0.5 gives
		// block -1 and chunk -1, where truncation would give block 0 and chunk 0.
		int blockX = (int) Math.floor(x);
		int blockZ = (int) Math.floor(z);
		DoorwayLink[] listed = side.chunks().get(pack(blockX >> 4, blockZ >> 4));
		// With no large links the stored array is returned as is, with no copy, which is why it is
		// shared across every entity in the chunk.
		if (side.large().isEmpty()) {
			return listed == null ? NONE : listed;
		}
		// Large links are checked against their block bounds rather than chunk bounds, so they
		// reach exactly REACH blocks, while chunk-listed links reach to whole chunk edges.
		List<DoorwayLink> merged = new ArrayList<>();
		if (listed != null) {
			merged.addAll(Arrays.asList(listed));
		}
		for (Large large : side.large()) {
			if (blockX >= large.minX && blockX <= large.maxX && blockZ >= large.minZ && blockZ <= large.maxZ) {
				merged.add(large.link);
			}
		}
		return merged.isEmpty() ? NONE : merged.toArray(DoorwayLink[]::new);
	}

	/** The number of links indexed. */
	public int links() {
		return links;
	}

	public boolean isEmpty() {
		return byDimension.isEmpty();
	}

	static long pack(int chunkX, int chunkZ) {
		// Chunk x goes in the high 32 bits and chunk z in the low 32. The mask stops a negative z
		// from sign-extending over x: (1, -1) packs to 0x00000001FFFFFFFF.
		return (long) chunkX << 32 | (chunkZ & 0xFFFFFFFFL);
	}

	/** Everything indexed in one dimension: the chunk table and the links too large to enter it. */
	private record Side(Long2ObjectMap<DoorwayLink[]> chunks, List<Large> large) {
	}

	private record Large(DoorwayLink link, int minX, int minZ, int maxX, int maxZ) {
	}

	/** Accumulates one dimension's links before anything is frozen. */
	private static final class Builder {

		private final Long2ObjectMap<List<DoorwayLink>> chunks = new Long2ObjectOpenHashMap<>();

		private final List<Large> large = new ArrayList<>();

		void add(DoorwayLink link) {
			PortalFrame frame = link.near().frame();
			double minX = Double.POSITIVE_INFINITY;
			double minZ = Double.POSITIVE_INFINITY;
			double maxX = Double.NEGATIVE_INFINITY;
			double maxZ = Double.NEGATIVE_INFINITY;
			for (Vec3d corner : frame.corners()) {
				minX = Math.min(minX, corner.x());
				minZ = Math.min(minZ, corner.z());
				maxX = Math.max(maxX, corner.x());
				maxZ = Math.max(maxZ, corner.z());
			}
			// Bounds are rounded outward so the reach covers every block that the frame's extent
			// plus REACH touches.
			int fromX = (int) Math.floor(minX - REACH);
			int fromZ = (int) Math.floor(minZ - REACH);
			int toX = (int) Math.ceil(maxX + REACH);
			int toZ = (int) Math.ceil(maxZ + REACH);
			// The product is taken in long so a huge frame cannot overflow int. A frame 1 block
			// wide gives about 65 blocks, which spans 5 or 6 chunks per axis, so roughly 25 to 36
			// chunks.
			long chunkCount = (long) ((toX >> 4) - (fromX >> 4) + 1) * ((toZ >> 4) - (fromZ >> 4) + 1);
			if (chunkCount > MAX_LISTED_CHUNKS) {
				large.add(new Large(link, fromX, fromZ, toX, toZ));
				return;
			}
			for (int chunkX = fromX >> 4; chunkX <= toX >> 4; chunkX++) {
				for (int chunkZ = fromZ >> 4; chunkZ <= toZ >> 4; chunkZ++) {
					chunks.computeIfAbsent(pack(chunkX, chunkZ), key -> new ArrayList<>(1)).add(link);
				}
			}
		}

		Side build() {
			Long2ObjectOpenHashMap<DoorwayLink[]> frozen = new Long2ObjectOpenHashMap<>(this.chunks.size());
			for (Long2ObjectMap.Entry<List<DoorwayLink>> entry : this.chunks.long2ObjectEntrySet()) {
				frozen.put(entry.getLongKey(), entry.getValue().toArray(DoorwayLink[]::new));
			}
			// The frozen table is trimmed because it is never written again.
			frozen.trim();
			return new Side(frozen, List.copyOf(this.large));
		}
	}

	/**
	 * The last built index, together with the owner, registry and registry revision it was built
	 * from, so one volatile read answers whether it is still current.
	 */
	private record Snapshot(Object owner, PortalRegistry registry, long revision, MobDoorways doorways) {
	}

	private static volatile Snapshot snapshot;

	/**
	 * The shared index for the given server's portals, rebuilt only when the portals change.
	 */
	public static MobDoorways of(MinecraftServer server) {
		// Reusing the snapshot's registry avoids a data storage lookup on every call while the
		// same server is current.
		Snapshot current = snapshot;
		PortalRegistry registry = current != null && current.owner == server
				? current.registry
				: server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals();
		return of(server, registry);
	}

	/**
	 * The shared index for a registry under an owner, rebuilt when the owner, the registry or its
	 * revision changes.
	 */
	static MobDoorways of(Object owner, PortalRegistry registry) {
		Snapshot current = snapshot;
		// The owner and registry are compared by identity, so a new server or a replaced registry
		// always forces a rebuild.
		if (current != null && current.owner == owner && current.registry == registry && registry.revision() == current.revision) {
			return current.doorways;
		}
		// Read before the rows, so the stamp can only be older than what it keys.
		long revision = registry.revision();
		MobDoorways built = of(registry.all());
		// Concurrent callers may each build and overwrite the snapshot; the last write wins and
		// each caller still returns what it built.
		snapshot = new Snapshot(owner, registry, revision, built);
		return built;
	}

	/**
	 * Drops the stored snapshot so the next {@link #of(MinecraftServer)} rebuilds it.
	 */
	public static void forget() {
		snapshot = null;
	}
}
