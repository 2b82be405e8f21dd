package com.melnevex.portals.client;

import com.melnevex.portals.mixin.wrap.WrapClientLevelAccess;
import com.melnevex.portals.mixin.wrap.WrapOcclusionGraphAccess;
import com.melnevex.portals.mixin.wrap.WrapRotatingStorageAccess;
import com.melnevex.portals.mixin.wrap.WrapSectionUpdateTrackerAccess;
import com.melnevex.portals.mixin.wrap.WrapViewAreaAccess;
import com.melnevex.portals.wrap.WrapShift;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Moves the client's loaded chunks, their light and the render section grid across
 * a wrapping world's seam when the server reports a shift.
 * <p>
 * Chunks that cannot be copied are asked for again from the server. While the
 * visibility graph is rebuilt after a shift, culling keeps using the old graph for
 * a limited time.
 */
public final class ClientWrapShift {

	private static final Logger LOGGER = LogUtils.getLogger();

	/** Ticks a received shift may wait before it is applied anyway. */
	private static final int WAIT_TICKS = 5;

	/**
	 * How long the frustum stays frozen at most. A rebuild that has not finished
	 * by then gets the view back rather than drawing from a position forever.
	 */
	private static final long HOLD_NANOS = 500_000_000L;

	/**
	 * Client-thread state with at most one pending shift. A newer shift first applies the older
	 * one.
	 */
	private static boolean pending;
	private static boolean shifting;
	private static int pendingX;
	private static int pendingZ;
	private static int pendingAge;

	/**
	 * Graph that culling keeps using after a shift. It is null when nothing is held.
	 */
	private static @Nullable SectionOcclusionGraph holding;
	private static long holdUntil;

	/**
	 * The reflected field is looked up once. After one failure it is never tried again.
	 */
	private static @Nullable Field nodes;
	private static boolean nodesMissing;

	private ClientWrapShift() {
	}

	static void init(IEventBus modBus) {
		modBus.addListener((RegisterClientPayloadHandlersEvent event) -> event.register(
				WrapShift.Shift.TYPE,
				(payload, context) -> receive(payload)));
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
	}

	private static void receive(WrapShift.Shift shift) {
		// A shift still pending is applied before the new one takes its place.
		if (pending) beforeMove();
		// The shift is deferred here and applied by beforeMove or after WAIT_TICKS ticks,
		// whichever comes first.
		pending = true;
		pendingX = shift.dx();
		pendingZ = shift.dz();
		pendingAge = 0;
	}

	/**
	 * Applies the pending shift, if there is one.
	 */
	public static void beforeMove() {
		if (!pending) return;
		pending = false;
		try {
			shift(pendingX, pendingZ);
		} catch (RuntimeException e) {
			LOGGER.error("Hard Hoof: moving the view across the seam failed", e);
			// shift resets the flag in its own finally block, but a failure before that block is
			// reached must not leave it set.
			shifting = false;
		}
	}

	private static void tick() {
		// The age starts at 0, so the shift runs on the sixth client tick after receipt, since 6 >
		// 5.
		if (pending && ++pendingAge > WAIT_TICKS) beforeMove();
	}

	/** Whether a shift is currently being applied. */
	public static boolean shifting() {
		return shifting;
	}

	/**
	 * Whether culling should keep using the graph from before the seam was crossed,
	 * until its rebuild finishes, the hold expires or the renderer uses another graph.
	 */
	public static boolean holdFrustum() {
		SectionOcclusionGraph graph = holding;
		if (graph == null) return false;
		WrapOcclusionGraphAccess access = (WrapOcclusionGraphAccess) graph;
		Future<?> task = access.melnevex$fullUpdateTask();
		// The graph counts as rebuilt once a full update has run to completion.
		boolean rebuilt = !access.melnevex$needsFullUpdate() && task != null && task.isDone();
		// Any one of these three ends the hold and clears it, so later calls return false at once.
		if (rebuilt || System.nanoTime() > holdUntil
				|| Minecraft.getInstance().levelRenderer.sectionOcclusionGraph() != graph) {
			holding = null;
			return false;
		}
		return true;
	}

	/**
	 * The method does nothing unless the level uses PortalChunkCache and a connection exists.
	 */
	private static void shift(int dx, int dz) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || !(level.getChunkSource() instanceof PortalChunkCache cache)
				|| mc.getConnection() == null) return;
		long start = System.nanoTime();

		// Queued light updates are applied before the chunks are copied.
		Deque<Runnable> queued = ((WrapClientLevelAccess) level).melnevex$lightUpdateQueue();
		Runnable update;
		while ((update = queued.poll()) != null) update.run();
		LevelLightEngine light = cache.getLightEngine();
		// Chunk light is read from this engine below, so pending work must land first or the
		// copied light would be stale.
		light.runLightUpdates();

		long[] held = cache.playerChunks();
		List<Carried> carried = new ArrayList<>(held.length);
		LongArrayList lost = new LongArrayList();
		for (long key : held) {
			int x = ChunkPos.getX(key);
			int z = ChunkPos.getZ(key);
			// Chunks held by key but not loaded as FULL are skipped silently and are not asked for
			// again.
			LevelChunk chunk = cache.getChunk(x, z, ChunkStatus.FULL, false);
			if (chunk == null) continue;
			try {
				carried.add(new Carried(x, z,
						new ClientboundLevelChunkPacketData(chunk),
						new ClientboundLightUpdatePacketData(chunk.getPos(), light, null, null)));
			} catch (RuntimeException e) {
				LOGGER.warn("Hard Hoof: chunk {}, {} could not be carried across the seam; asking for it again",
						x, z, e);
				// The chunk is recorded at its new position, for example x 3 with dx -64 gives
				// -61.
				lost.add(ChunkPos.pack(x + dx, z + dz));
			}
		}

		// The flag stays set only while chunks and render state are swapped. Callers check it
		// through shifting().
		shifting = true;
		try {
			shiftRender(mc, dx, dz);
			// Release every held chunk at its old position.
			for (long key : held) cache.releaseForShift(ChunkPos.unpack(key));
			LightApplier applier = (LightApplier) mc.getConnection();
			for (Carried c : carried) {
				int x = c.x() + dx;
				int z = c.z() + dz;
				LevelChunk chunk = cache.replaceWithPacketData(x, z, c.chunk());
				if (chunk != null) applier.melnevex$light(x, z, c.light(), chunk);
			}
			light.runLightUpdates();
		} finally {
			shifting = false;
		}

		PortalMouths.seamShifted(level);
		// This runs after the chunks are back, so dirty sections mesh against the moved data.
		rebuildWhatNeedsIt(mc);
		// Ask the server again for the chunks that could not be carried.
		if (!lost.isEmpty()) {
			ClientPacketDistributor.sendToServer(new WrapShift.Resend(lost.toLongArray()));
		}

		LOGGER.debug("Hard Hoof: carried {} chunks across the seam by {}, {} in {} ms",
				carried.size(), dx, dz, (System.nanoTime() - start) / 1_000_000L);
	}

	/**
	 * Moves the section grid and the tracker's storage by the shift, invalidates the
	 * visibility graph and holds the culling frustum until it is rebuilt.
	 */
	private static void shiftRender(Minecraft mc, int dx, int dz) {
		LevelRenderer renderer = mc.levelRenderer;
		ViewArea area = renderer.viewArea();
		if (area == null) return;
		SectionOcclusionGraph graph = renderer.sectionOcclusionGraph();
		WrapOcclusionGraphAccess access = (WrapOcclusionGraphAccess) graph;

		// Wait for a running visibility rebuild before the grid is changed under it.
		Future<?> running = access.melnevex$fullUpdateTask();
		// Any rebuild result is thrown away below, since it describes the grid from before the
		// shift.
		if (running != null) {
			try {
				running.get();
			} catch (Exception e) {
				LOGGER.debug("A visibility rebuild failed while the view crossed the seam", e);
			}
		}
		access.melnevex$setFullUpdateTask(null);

		// If the grid cannot be rotated, the tracker and graph are left untouched and the frustum
		// is not held.
		if (!turn(((WrapViewAreaAccess) area).melnevex$sections(), dx, dz)) return;
		SectionUpdateTracker tracker = ((Extracting) mc.levelExtractor).melnevex$tracker();
		if (tracker != null) turn(((WrapSectionUpdateTrackerAccess) tracker).melnevex$storage(), dx, dz);

		graph.invalidate();
		holding = graph;
		holdUntil = System.nanoTime() + HOLD_NANOS;
	}

	/**
	 * Rotates the section grid's contents along with its centre, so that each section
	 * node still holds the data it was meshed for and only its position changes.
	 */
	private static <T extends RotatingSectionStorage.Value> boolean turn(
			RotatingSectionStorage<T> storage,
			int dx,
			int dz
	) {
		SectionPos center = storage.centerSectionPos();
		// The grid has not been created yet: there is nothing to move.
		if (center.x() == Integer.MIN_VALUE) return true;
		Object[] slots = slots(storage);
		if (slots == null) return false;

		// This is the side length of the square grid. For example, radius 2 gives 5.
		int size = storage.radius() * 2 + 1;
		int height = storage.height();
		List<T> values = new ArrayList<>(slots.length);
		storage.forEach(values::add);

		// The slot order is x fastest, then y, then z. The copy keeps the source intact while
		// slots is written in place.
		Object[] before = slots.clone();
		for (int i = 0; i < before.length; i++) {
			int x = i % size;
			int y = i / size % height;
			int z = i / (size * height);
			// floorMod wraps within the grid. For example, size 5 with x 4 and dx 2 gives 1, and x
			// 0 with dx -1 gives 4.
			int x2 = Math.floorMod(x + dx, size);
			int z2 = Math.floorMod(z + dz, size);
			slots[(z2 * height + y) * size + x2] = before[i];

			// This assumes forEach yields the values in the same order as the slots.
			T value = values.get(i);
			((Movable) value).melnevex$moveTo(SectionPos.offset(value.getSectionNode(), dx, 0, dz));
		}
		((WrapRotatingStorageAccess) storage).melnevex$setCenter(
				SectionPos.of(center.x() + dx, center.y(), center.z() + dz));
		return true;
	}

	/**
	 * Returns null if the private nodes array of the storage cannot be read.
	 */
	private static Object @Nullable [] slots(RotatingSectionStorage<?> storage) {
		try {
			if (nodes == null && !nodesMissing) {
				nodes = RotatingSectionStorage.class.getDeclaredField("nodes");
				nodes.setAccessible(true);
			}
			return nodes == null ? null : (Object[]) nodes.get(storage);
		} catch (ReflectiveOperationException | RuntimeException e) {
			nodesMissing = true;
			LOGGER.warn("Hard Hoof: the section grid could not be reached; crossing a seam will redraw the view", e);
			return null;
		}
	}

	/**
	 * Marks sections dirty that are not compiled yet or hold renderable block
	 * entities, so that they are meshed again.
	 */
	private static void rebuildWhatNeedsIt(Minecraft mc) {
		ViewArea area = mc.levelRenderer.viewArea();
		if (area == null) return;
		((WrapViewAreaAccess) area).melnevex$sections().forEach(section -> {
			SectionMesh mesh = section.getSectionMesh();
			// Uncompiled sections, and sections with block entities to render, are marked dirty so
			// they mesh again.
			if (mesh == CompiledSectionMesh.UNCOMPILED || !mesh.getRenderableBlockEntities().isEmpty()) {
				long node = section.getSectionNode();
				mc.levelExtractor.setSectionDirty(SectionPos.x(node), SectionPos.y(node), SectionPos.z(node));
			}
		});
	}

	/** A section that can keep its data while its position changes. */
	public interface Movable {

		void melnevex$moveTo(long node);
	}

	/** Applies carried light data to a chunk at its new position. */
	public interface LightApplier {

		void melnevex$light(int x, int z, ClientboundLightUpdatePacketData light, LevelChunk chunk);
	}

	/** Exposes the level extractor's section update tracker. */
	public interface Extracting {

		@Nullable SectionUpdateTracker melnevex$tracker();
	}

	/** A chunk's data and light, copied before the shift. */
	private record Carried(
			int x,
			int z,
			ClientboundLevelChunkPacketData chunk,
			ClientboundLightUpdatePacketData light
	) {
	}
}
