package com.melnevex.portals.portal.plane;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.portal.PortalOpeningIndex;
import com.melnevex.portals.portal.PortalRegistry;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Questions about stepping through portal doorways: which doorway is at a place, whether an
 * aperture cell is open, and where a step through one comes out.
 */
public final class PortalPlane {
	/**
	 * The far side of a step through a doorway: the level and position reached, the direction of
	 * travel there, the aperture cell passed, and the doorway entered.
	 */
	public record Crossing(ServerLevel level, BlockPos pos, Direction direction, BlockPos opening, PlaneIndex.Doorway doorway) {
		/**
		 * The turn of the entered doorway, taking near-side frames to far-side frames.
		 */
		public PlaneTurn turn() {
			return doorway.turn();
		}

		/** The direction pointing back the way the crossing came. */
		public Direction back() {
			return direction.getOpposite();
		}
	}

	/** The index together with the server, registry and openings it was built from. */
	private record State(MinecraftServer server, PortalRegistry registry, PortalOpeningIndex openings, PlaneIndex index) {
	}

	/**
	 * Volatile so other threads read a fully built State, though only the server thread writes it.
	 */
	private static volatile @Nullable State state;

	// Per-thread nesting depth of crossed reads.
	private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

	private PortalPlane() {
	}

	/**
	 * The doorway index for {@code server}, rebuilt from the saved portal registry when the server
	 * or its openings have changed. Building only happens on the server thread; elsewhere the
	 * cached index or {@link PlaneIndex#EMPTY} is returned.
	 */
	public static PlaneIndex index(MinecraftServer server) {
		State current = state;
		if (current == null || current.server() != server) {
			// Off the server thread nothing is built; EMPTY is returned rather than reading
			// storage from another thread.
			if (server == null || !server.isSameThread()) return PlaneIndex.EMPTY;

			PortalRegistry registry = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals();
			return rebuild(server, registry).index();
		}

		PortalOpeningIndex openings = current.registry().openings();
		// Identity comparison: the registry hands out a new openings object when they change,
		// which calls for a rebuild.
		if (openings != current.openings() && server.isSameThread()) {
			return rebuild(server, current.registry()).index();
		}
		return current.index();
	}

	private static State rebuild(MinecraftServer server, PortalRegistry registry) {
		PortalOpeningIndex openings = registry.openings();
		State built = new State(server, registry, openings, PlaneIndex.of(registry.all()));
		state = built;
		return built;
	}

	/** Drops the cache; the next query rebuilds against whatever is current. */
	public static void reset() {
		state = null;
	}

	public static PlaneIndex index(Level level) {
		return level instanceof ServerLevel server ? index(server.getServer()) : PlaneIndex.EMPTY;
	}

	/**
	 * {@code pos} lies in the interior of a portal opening in this dimension. Answered only from an
	 * already built cache for the same server; otherwise {@code false}.
	 */
	public static boolean inert(BlockGetter level, BlockPos pos) {
		if (!(level instanceof ServerLevel server) || pos == null) return false;

		State current = state;
		// Never builds; a missing cache or another server's cache means not inert.
		if (current == null || current.server() != server.getServer()) return false;

		return current.registry().openings().interior(server.dimension(), pos);
	}

	/**
	 * {@code pos} lies within {@code margin} blocks of a doorway in this dimension. Every hook asks
	 * this first; with no portals it is answered from an empty index.
	 */
	public static boolean near(ServerLevel level, BlockPos pos, int margin) {
		// Off the server thread nothing is near.
		if (!level.getServer().isSameThread()) return false;

		PlaneIndex index = index(level.getServer());
		return !index.isEmpty() && index.near(level.dimension(), pos.getX(), pos.getY(), pos.getZ(), margin);
	}

	public static PlaneIndex.@Nullable Doorway doorwayAt(ServerLevel level, BlockPos pos) {
		PlaneIndex index = index(level.getServer());
		return index.isEmpty() ? null : index.doorwayAt(level.dimension(), pos);
	}

	/**
	 * {@code pos} is a loaded aperture cell of a doorway that is either in an opening's interior or
	 * air. A cell that is not loaded is not open.
	 */
	public static boolean open(ServerLevel level, BlockPos pos) {
		PlaneIndex.Doorway doorway = doorwayAt(level, pos);
		return doorway != null && open(level, doorway, pos);
	}

	private static boolean open(ServerLevel level, PlaneIndex.Doorway doorway, BlockPos pos) {
		if (!PlaneGeometry.apertureCell(doorway.frame(), pos) || !level.isLoaded(pos)) return false;

		// A cell in an opening's interior is open by definition.
		State current = state;
		// Reads the cached state; with no cache only the air test below decides.
		if (current != null && current.registry().openings().interior(level.dimension(), pos)) return true;

		// Otherwise it is open if nothing stands there.
		return level.getBlockState(pos).isAir();
	}

	/**
	 * What {@code from} meets when it steps {@code direction} into a doorway: the block on the far
	 * side, the direction there, the aperture cell passed and the doorway. {@code null} off the
	 * server thread, when there is no doorway, when {@code from} or the target is not loaded, when
	 * the step has no path through, or when any cell on the path is not open.
	 */
	public static @Nullable Crossing resolve(ServerLevel level, BlockPos from, Direction direction) {
		if (level == null || from == null || direction == null) return null;

		MinecraftServer server = level.getServer();
		if (!server.isSameThread()) return null;

		PlaneIndex index = index(server);
		if (index.isEmpty()) return null;

		BlockPos to = from.relative(direction);
		PlaneIndex.Doorway doorway = index.doorwayAt(level.dimension(), to);
		// The doorway must be at the cell stepped into, not at from.
		if (doorway == null || !level.isLoaded(from)) return null;

		PlaneGeometry.Path path = PlaneGeometry.enter(doorway.frame(), doorway.partnerFrame(), doorway.transform(), from, direction);
		if (path == null) return null;

		// Every cell of the path on both sides has to be open for a crossing to exist.
		for (BlockPos cell : path.near()) {
			if (!open(level, doorway, cell)) return null;
		}

		ServerLevel far = server.getLevel(doorway.partnerDimension());
		PlaneIndex.Doorway partner = index.doorway(doorway.partnerId());
		if (far == null || partner == null) return null;

		for (BlockPos cell : path.far()) {
			if (!open(far, partner, cell)) return null;
		}

		// Never reach into a chunk that is not loaded.
		if (!far.isLoaded(path.target())) return null;

		return new Crossing(far, path.target(), path.direction(), path.opening(), doorway);
	}

	/** The crossing made by stepping from the block in front of {@code aperture} through it. */
	public static @Nullable Crossing fromFront(ServerLevel level, BlockPos aperture) {
		PlaneIndex.Doorway doorway = doorwayAt(level, aperture);
		if (doorway == null || !open(level, doorway, aperture)) return null;

		BlockPos front = PlaneGeometry.frontOf(doorway.frame(), aperture);
		if (front == null) return null;

		return resolve(level, front, PlaneGeometry.front(doorway.frame()).getOpposite());
	}

	/** The crossing made by stepping {@code direction} into {@code target}. */
	public static @Nullable Crossing arriving(ServerLevel level, BlockPos target, Direction direction) {
		return resolve(level, target.relative(direction.getOpposite()), direction);
	}

	/** Whether the current thread is inside a crossed read. */
	public static boolean crossing() {
		return DEPTH.get()[0] > 0;
	}

	/**
	 * Every read made by redstone counts as crossed, so hooks return early; the finally block
	 * undoes the count even when the read throws.
	 */
	public static int crossed(IntSupplier redstone) {
		int[] depth = DEPTH.get();
		depth[0]++;
		try {
			return redstone.getAsInt();
		} finally {
			depth[0]--;
		}
	}

	/**
	 * Same as the int form, for reads that return an object.
	 */
	public static <T> T crossed(Supplier<T> redstone) {
		int[] depth = DEPTH.get();
		depth[0]++;
		try {
			return redstone.get();
		} finally {
			depth[0]--;
		}
	}
}
