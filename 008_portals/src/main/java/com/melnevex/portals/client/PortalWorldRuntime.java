/*
 * Keeps client-side worlds besides the one being played, one Context per dimension, each with its
 * own level, renderer, extractor, render state and particle engine. Worlds are listed by versioned
 * descriptor payloads, built on demand by obtain, fed remote packets by accept, advanced by tick,
 * and disposed when idle or no longer described. Each operation on a retained world runs inside a
 * Scope that points the Minecraft singleton's level, renderer, extractor, render state, particles
 * and connection level at it, then restores them. Portal views borrow a world's primary renderer
 * or one of its secondary slots through slotFor, promote and sweepSlots. The game's own renderer,
 * captured first, is never closed here, and close restores it.
 */
package com.melnevex.portals.client;

import com.melnevex.core.time.LocalTime;
import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.net.RemoteDimensionDescriptorPayload;
import com.melnevex.portals.net.RemoteWorldPacketPayload;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jspecify.annotations.Nullable;

/** Client owner of remote worlds, renderers, and the active-world swap. */
public final class PortalWorldRuntime implements AutoCloseable {
    /**
     * Set only while accept decodes and handles a packet, so code reached from the vanilla handler
     * can tell a remote-world packet from one for the active world. accept saves and restores the
     * previous value, so a nested call leaves the outer value intact.
     */
    private static boolean remotePacket;

    public static boolean applyingRemotePacket() {
        return remotePacket;
    }

    /**
     * Once a world holds three secondaries and none is idle enough to reclaim, slotFor returns
     * null instead of building another renderer.
     */
    private static final int MAX_SECONDARY_SLOTS = 3;

    /** A secondary slot unused for this long may be reclaimed or released. */
    private static final long SLOT_IDLE_MILLIS = 30_000L;

    /**
     * owned is true for worlds built by obtain, and for captured worlds only when a bootstrap
     * exists and the game's renderer is not the original. Only owned contexts have their renderer,
     * chunk cache and particles torn down by dispose, and only they are removed entirely when tick
     * ages them out.
     */
    public static final class Context {
        public final ClientLevel level;
        public LevelRenderer renderer;
        public LevelExtractor extractor;
        public LevelRenderState state;
        public final ParticleEngine particles;
        public final boolean owned;
        /**
         * Starts at -1 and is passed with the current subscription to
         * PortalReadiness.transferAllowed by reuseForTravel.
         */
        public int readyRevision = -1;
        /**
         * Compared with the runtime's tick counter: more than 600 ticks without creation, accept
         * or touch refreshing it makes tick age the world out.
         */
        public long lastUsedTick;

        /**
         * The point the portal view last looked from in this world; updateSkyDarkness samples
         * darkness here, and forgetViewEyesExcept clears it for worlds not seen.
         */
        volatile Vec3 viewEye;

        /**
         * The view path holding the primary renderer, the frame of its last claim and the
         * millisecond time of that claim. slotFor lets another path take the primary once the
         * owner has missed a frame, and promote gives primaryUsedMillis to the demoted slot.
         */
        PortalViewPath primaryOwner;
        long primaryFrame = Long.MIN_VALUE;
        long primaryUsedMillis;
        /**
         * Insertion order decides which idle slot reclaimIdle hands over first; a reclaimed slot
         * moves to the end.
         */
        final Map<PortalViewPath, Slot> secondaries = new LinkedHashMap<>();

        Context(ClientLevel level, LevelRenderer renderer, LevelExtractor extractor, LevelRenderState state,
                ParticleEngine particles, boolean owned) {
            this.level = level;
            this.renderer = renderer;
            this.extractor = extractor;
            this.state = state;
            this.particles = particles;
            this.owned = owned;
        }

        /**
         * Primary first, then each distinct secondary, skipping nulls; the list is a new read-only
         * snapshot, so later slot changes do not show in it.
         */
        public List<LevelRenderer> renderers() {
            List<LevelRenderer> all = new ArrayList<>(1 + secondaries.size());
            if (renderer != null) all.add(renderer);
            for (Slot slot : secondaries.values()) if (slot.renderer != null && !all.contains(slot.renderer)) all.add(slot.renderer);
            return Collections.unmodifiableList(all);
        }
    }

    /**
     * The renderer, extractor and render state one extra view of a world draws through;
     * lastUsedMillis drives the idle, reclaim and sweep decisions.
     */
    public static final class Slot {
        public LevelRenderer renderer;
        public LevelExtractor extractor;
        public LevelRenderState state;
        long lastUsedMillis;
        Slot(LevelRenderer r, LevelExtractor e, LevelRenderState s) {
            renderer = r;
            extractor = e;
            state = s;
        }
    }

    /**
     * What slotFor hands to a portal view: the pair to draw with, without the render state or
     * bookkeeping.
     */
    public record ViewSlot(LevelRenderer renderer, LevelExtractor extractor) {}

    /**
     * Replaced as a whole by each accepted payload; obtain can only build worlds listed here.
     */
    private final Map<ResourceKey<Level>, RemoteDimensionDescriptorPayload.Descriptor> descriptors =
            new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, Context> contexts = new LinkedHashMap<>();
    /**
     * Generation of the last accepted payload; starting at -1 lets a first payload of generation 0
     * or above through, and close resets it.
     */
    private int generation = -1;
    /**
     * Counts tick calls; compared with Context.lastUsedTick to age worlds out.
     */
    private long ticks;
    /**
     * True between reuseForTravel and finishTravel.
     */
    private boolean reusing;

    /**
     * The first context captured, and the game's own renderer, extractor, render state and
     * particles at that moment. The originals are restored on close, lend their cloud texture to
     * every renderer built here, and are never closed by this class; createSlot refuses to build
     * while bootstrap is null.
     */
    private Context bootstrap;
    private LevelRenderer originalRenderer;
    private LevelExtractor originalExtractor;
    private LevelRenderState originalState;
    private ParticleEngine originalParticles;

    /**
     * A new context is made when none exists for the active dimension or the stored one holds a
     * different level object, as when the game loads a fresh level for the same dimension. Nothing
     * happens while no level is loaded.
     */
    public void captureActive() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Context current = contexts.get(mc.level.dimension());
        if (current == null || current.level != mc.level) {
            // A stale context whose renderer the game no longer uses is torn down fully; if the
            // game still draws with its renderer, only its secondary slots go, so the live
            // renderer stays open.
            if (current != null && current.renderer != mc.levelRenderer) dispose(current);
            else if (current != null) releaseSlots(current);
            // Drops entries for other levels that still claim the game's renderer, so no two
            // contexts hold the active renderer.
            contexts.values().removeIf(c -> c.level != mc.level && c.renderer == mc.levelRenderer);
            // owned is false for the very first capture and whenever the game's renderer is the
            // original, so the original never goes through the owned release paths.
            var captured = new Context(mc.level, mc.levelRenderer,
                    mc.levelExtractor,
                    mc.gameRenderer.gameRenderState().levelRenderState, mc.particleEngine,
                    bootstrap != null && mc.levelRenderer != originalRenderer);
            contexts.put(mc.level.dimension(), captured);
            if (bootstrap == null) {
                bootstrap = captured;
                originalRenderer = mc.levelRenderer;
                originalExtractor = mc.levelExtractor;
                originalState = mc.gameRenderer.gameRenderState().levelRenderState;
                originalParticles = mc.particleEngine;
            }
        }
    }

    /**
     * Only a strictly newer generation is taken: after 4, a payload of 4 or 3 returns false and
     * changes nothing, while 5 replaces every descriptor. Retained worlds no longer described are
     * disposed and dropped, except the one the game is showing.
     */
    public boolean describe(RemoteDimensionDescriptorPayload payload) {
        if (payload.generation() <= generation) return false;
        generation = payload.generation();
        descriptors.clear();
        payload.dimensions().forEach(d -> descriptors.put(d.dimension(), d));
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (ResourceKey<Level> key : List.copyOf(contexts.keySet())) {
            Context c = contexts.get(key);
            if (!descriptors.containsKey(key) && c.level != Minecraft.getInstance().level) {
                dispose(c);
                contexts.remove(key);
            }
        }
        return true;
    }

    public Context get(ResourceKey<Level> key) {return contexts.get(key);}

    /** Clears the view eye of every world not in {@code seen}. */
    public void forgetViewEyesExcept(Set<ResourceKey<Level>> seen) {
        // A world left without an eye falls back to its far doorway's centre in updateSkyDarkness.
        for (var entry : contexts.entrySet()) if (!seen.contains(entry.getKey())) entry.getValue().viewEye = null;
    }

    /** Section compiles still pending in retained renderers other than {@code main}. */
    public int compileQueueOutside(LevelRenderer main) {
        // An identity set, so a renderer held by several contexts or slots is counted once.
        Set<LevelRenderer> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        int queued = 0;
        for (Context context : contexts.values()) {
            List<LevelRenderer> renderers = new ArrayList<>();
            renderers.add(context.renderer);
            for (Slot slot : context.secondaries.values()) renderers.add(slot.renderer);
            for (LevelRenderer renderer : renderers) {
                // Nulls, the excluded main renderer and renderers already counted are skipped; a
                // renderer without a dispatcher adds nothing.
                if (renderer == null || renderer == main || !seen.add(renderer)) continue;
                SectionRenderDispatcher dispatcher = renderer.sectionRenderDispatcher();
                if (dispatcher != null) queued += dispatcher.getCompileQueueSize();
            }
        }
        return queued;
    }

    /**
     * Holds off aging out in tick for another 600 ticks.
     */
    public void touch(Context context) {context.lastUsedTick = ticks;}

    /**
     * The far doorway into the dimension becomes the area doorway if a new world must be built.
     */
    public Context obtain(ResourceKey<Level> key) {return obtain(key, PortalClient.farDoorwayInto(key));}

    /**
     * The retained world for {@code key}, created from its descriptor when missing; {@code doorway}
     * is passed on to the new renderer's view area registration.
     */
    public Context obtain(ResourceKey<Level> key, PortalFrame doorway) {
        // Runs first so the active world is registered and the original renderer recorded before
        // its cloud texture is copied below. An existing context is returned as is, without
        // refreshing lastUsedTick.
        captureActive();
        Context existing = contexts.get(key);
        if (existing != null) return existing;
        RemoteDimensionDescriptorPayload.Descriptor descriptor = descriptors.get(key);
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        // Nothing is built without a descriptor, a live connection and an active level, whose
        // difficulty and hardcore flag the new level copies.
        if (descriptor == null || connection == null || mc.level == null) return null;
        // The game's pointers are switched to the new render state, renderer and extractor while
        // they are constructed, and the finally block puts the saved ones back whether
        // construction succeeds or throws.
        LevelRenderState oldState = mc.gameRenderer.gameRenderState().levelRenderState;
        LevelRenderer oldRenderer = mc.levelRenderer;
        LevelExtractor oldExtractor = mc.levelExtractor;
        try {
            LevelRenderState state = new LevelRenderState();
            mc.gameRenderer.gameRenderState().levelRenderState = state;
            LevelRenderer renderer = new LevelRenderer(mc.getEntityRenderDispatcher(),
                    mc.getBlockEntityRenderDispatcher(), mc.getModelManager(), mc.getTextureManager(),
                    mc.getAtlasManager(), mc.getShaderManager(), mc.gameRenderer,
                    mc.getWindow().getWidth(), mc.getWindow().getHeight());
            mc.levelRenderer = renderer;
            LevelExtractor extractor = new LevelExtractor(mc, state, renderer);
            mc.levelExtractor = extractor;
            ClientLevel.ClientLevelData data = new ClientLevel.ClientLevelData(mc.level.getDifficulty(),
                    mc.level.getLevelData().isHardcore(), descriptor.isFlat());
            ClientLevel level = new ClientLevel(connection, data, key, descriptor.dimensionType(),
                    4, 4, extractor, descriptor.isDebug(), descriptor.biomeSeed(), descriptor.seaLevel());
            // Each retained world gets its own particle engine bound to its level, sharing the
            // game's resource manager.
            ParticleEngine particles = new ParticleEngine(level, mc.particleEngine.resourceManager);
            Context context = new Context(level, renderer, extractor, state, particles, true);
            context.lastUsedTick = ticks;
            PortalViewAreas.register(renderer, level, doorway);
            try {
                /* The original renderer's cloud texture serves them all. */
                renderer.cloudRenderer().texture = originalRenderer.cloudRenderer().texture;
                // The first build runs with the new world active, so every Minecraft pointer
                // refers to it while the extractor is attached and sections are built.
                try (var ignored = enter(context)) {
                    extractor.setLevel(level);
                    PortalViewAreas.buildNow(renderer, extractor, level);
                }
            } catch (RuntimeException | Error failure) {
                releaseRenderer(context);
                throw failure;
            }
            // Stored only after a successful build, so contexts never holds a half-built world.
            contexts.put(key, context);
            return context;
        } finally {
            mc.levelRenderer = oldRenderer;
            mc.levelExtractor = oldExtractor;
            mc.gameRenderer.gameRenderState().levelRenderState = oldState;
        }
    }

    /**
     * Creates the described world behind {@code doorway} ahead of any crossing, unless it is already
     * retained or is the active world. Returns whether a world was created.
     */
    public boolean prepare(ResourceKey<Level> key, PortalFrame doorway) {
        // False without building when the world is already retained, undescribed, no level is
        // active, or the key is the active dimension; true only when a world was freshly built.
        if (contexts.containsKey(key) || !descriptors.containsKey(key)) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level.dimension().equals(key)) return false;
        return obtain(key, doorway) != null;
    }

    /** Any retained world's renderer: own secondaries included, so own-view frames map. */
    public ClientLevel levelOf(LevelRenderer renderer) {
        // Each context's primary is checked before its secondaries, in insertion order; a renderer
        // unknown to all falls back to the view-area registry, and null gives null.
        if (renderer == null) return null;
        for (Context context : contexts.values()) {
            if (context.renderer == renderer) return context.level;
            for (Slot slot : context.secondaries.values()) if (slot.renderer == renderer) return context.level;
        }
        return PortalViewAreas.levelOf(renderer);
    }

    /**
     * Applies one vanilla packet from a remote dimension to its retained world, building the world
     * first if described; packets for undescribed worlds are dropped.
     */
    public void accept(ResourceKey<Level> dimension, byte[] bytes) {
        Context context = obtain(dimension);
        if (context == null) return;
        boolean previousRemotePacket = remotePacket;
        remotePacket = true;
        // Decoded and handled with the world active, so the handler's use of the game's level and
        // the connection's level lands on the retained world; pending light updates run before the
        // scope closes.
        try (var ignored = enter(context)) {
            ClientPacketListener listener = Minecraft.getInstance().getConnection();
            RemoteWorldPacketPayload.decodeVanilla(bytes, listener.registryAccess(), listener.getConnectionType())
                    .handle(listener);
            context.level.pollLightUpdates();
            context.level.getLightEngine().runLightUpdates();
        } finally {
            remotePacket = previousRemotePacket;
        }
        // Refreshed after the packet, so a world still receiving data is not aged out.
        context.lastUsedTick = ticks;
    }

    /**
     * Advances every retained world except the active one by one step per call.
     */
    public void tick() {
        captureActive();
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        // A copy, because owned worlds may be removed inside the loop.
        for (Context context : List.copyOf(contexts.values())) {
            if (context.level == mc.level) continue;
            // 20L * 30L is 600 ticks, thirty seconds at twenty ticks a second. An owned world idle
            // that long is disposed and removed; a captured one only has its portal chunk cache
            // cleared and stays retained.
            if (ticks - context.lastUsedTick > 20L * 30L) {
                if (context.owned) {
                    dispose(context);
                    contexts.remove(context.level.dimension());
                } else if (context.level.getChunkSource() instanceof PortalChunkCache chunks) {
                    chunks.clear();
                }
                continue;
            }
            // The continue on pause still closes the scope and restores the pointers. While
            // paused, light updates run but time, entities, block entities and particles stand
            // still.
            try (var ignored = enter(context)) {
                context.level.pollLightUpdates();
                context.level.getLightEngine().runLightUpdates();
                if (mc.isPaused()) continue;
                // Game time advances by exactly one per unpaused call, then the attribute tick
                // cache is invalidated and sky darkness recomputed for the new time.
                context.level.setTimeFromServer(context.level.getGameTime() + 1L);
                context.level.environmentAttributes().invalidateTickCache();
                updateSkyDarkness(context);
                context.level.tickEntities();
                context.level.tickBlockEntities();
                context.particles.tick();
            }
        }
    }

    /**
     * Captures the game's current pointers and activates the context; callers use
     * try-with-resources so close restores them even on exceptions.
     */
    public Scope enter(Context context) {return new Scope(context);}

    /**
     * Refreshes the sky brightness; a retained, non-active world on local time also takes its sky
     * darkness at its far end.
     */
    public void updateSkyDarkness(Context context) {
        ClientLevel level = context.level;
        level.updateSkyBrightness();
        // The active world and worlds not on local time keep the darkness updateSkyBrightness
        // computed.
        if (level == Minecraft.getInstance().level || !LocalTime.isLocal(level)) return;
        BlockPos at = farEnd(context.viewEye, PortalClient.farDoorwayInto(level.dimension()));
        // With neither eye nor far doorway there is no point to sample, so darkness stays as
        // updateSkyBrightness left it.
        if (at != null) setSkyDarken(level, LocalTime.skyDarken(level, at));
    }

    /** The view eye if known, else the far doorway's centre, else null. */
    static @Nullable BlockPos farEnd(@Nullable Vec3 viewEye, @Nullable PortalFrame farDoorway) {
        // An eye at (3.7, 64.2, -0.5) gives block (3, 64, -1); a doorway centre is floored the
        // same way.
        if (viewEye != null) return BlockPos.containing(viewEye);
        if (farDoorway == null) return null;
        var centre = farDoorway.center();
        return BlockPos.containing(centre.x(), centre.y(), centre.z());
    }

    /** Looked up once; a vanilla-layout mismatch disables darkening rather than crashing a frame. */
    private static @Nullable Field skyDarken;
    /**
     * Once set, the lookup is never retried and setSkyDarken does nothing, so the warning is
     * logged at most once per run.
     */
    private static boolean skyDarkenMissing;

    static Field skyDarkenField() {
        // The type must be int because setInt writes it; any other type is treated like a missing
        // field.
        if (skyDarken == null && !skyDarkenMissing) {
            try {
                Field field = Level.class.getDeclaredField("skyDarken");
                if (field.getType() != int.class) {
                    throw new NoSuchFieldException("Level.skyDarken is " + field.getType());
                }
                field.setAccessible(true);
                skyDarken = field;
            } catch (ReflectiveOperationException | RuntimeException e) {
                skyDarkenMissing = true;
                MelneVexPortals.LOGGER.warn("Portal worlds keep their reference meridian's sky darkness: {}",
                        e.toString());
            }
        }
        return skyDarken;
    }

    private static void setSkyDarken(Level level, int darkness) {
        Field field = skyDarkenField();
        if (field == null) return;
        try {
            field.setInt(level, darkness);
        } catch (IllegalAccessException | RuntimeException e) {
            skyDarkenMissing = true;
            skyDarken = null;
            MelneVexPortals.LOGGER.warn("Portal worlds keep their reference meridian's sky darkness: {}", e.toString());
        }
    }

    /** Runs ambient block animation around the first doorways of a retained, non-active world. */
    public void animateNear(Context context, List<PortalFrame> doorways) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing happens without a context or doorways, for the active world, or while paused.
        if (context == null || doorways.isEmpty() || context.level == mc.level || mc.isPaused()) return;
        try (var ignored = enter(context)) {
            RandomSource random = RandomSource.createThreadLocalInstance();
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // At most the first two doorways, each with 256 animate ticks within 12 blocks of its
            // floored centre; a centre at (10.5, 64.9, -3.2) samples around block (10, 64, -4).
            for (int i = 0; i < Math.min(AMBIENT_DOORWAYS, doorways.size()); i++) {
                Vec3d center = doorways.get(i).center();
                int x = Mth.floor(center.x());
                int y = Mth.floor(center.y());
                int z = Mth.floor(center.z());
                for (int sample = 0; sample < AMBIENT_SAMPLES; sample++) {
                    context.level.doAnimateTick(x, y, z, AMBIENT_RADIUS,
                            random, null, pos);
                }
            }
        }
    }

    /**
     * Together these bound one animateNear call at 2 × 256 = 512 animate ticks.
     */
    static final int AMBIENT_SAMPLES = 256;
    static final int AMBIENT_RADIUS = 12;
    static final int AMBIENT_DOORWAYS = 2;

    /** A slot for the view at {@code path} in {@code context}'s world, or null when none is available. */
    public ViewSlot slotFor(Context context, PortalViewPath path, long frame) {
        return slotFor(context, path, frame, null);
    }

    /** {@code areaDoorway} shapes the area of a newly created slot; an existing slot keeps its own. */
    public ViewSlot slotFor(Context context, PortalViewPath path, long frame, PortalFrame areaDoorway) {
        // Milliseconds from System.nanoTime, a monotonic clock, so idle ages do not jump with
        // wall-clock changes.
        long nowMillis = System.nanoTime() / 1_000_000L;
        /* The active world's primary renderer is never handed to a portal view. */
        boolean ownWorld = context.level == Minecraft.getInstance().level
                || context.renderer == Minecraft.getInstance().levelRenderer;
        // A path that already has a secondary keeps it, even in the active world, and its use time
        // is refreshed.
        Slot own = context.secondaries.get(path);
        if (own != null) {
            own.lastUsedMillis = nowMillis;
            return new ViewSlot(own.renderer, own.extractor);
        }
        // The primary goes to its owner, to anyone when unowned, or to a new path once the owner
        // has missed a whole frame. With the owner last claiming frame 10, another path asking at
        // frame 11 tests 10 < 10 and is refused; at frame 12 it tests 10 < 11 and takes over.
        if (!ownWorld && (path.equals(context.primaryOwner) || context.primaryOwner == null
                || context.primaryFrame < frame - 1L)) {
            context.primaryOwner = path;
            context.primaryFrame = frame;
            context.primaryUsedMillis = nowMillis;
            return new ViewSlot(context.renderer, context.extractor);
        }
        // Next an idle secondary is moved to this path, never one holding the game's current
        // renderer; only after that is a new slot built, up to the cap.
        Slot reclaimed = reclaimIdle(context.secondaries, path, nowMillis, Minecraft.getInstance().levelRenderer);
        if (reclaimed != null) {
            return new ViewSlot(reclaimed.renderer, reclaimed.extractor);
        }
        if (context.secondaries.size() >= MAX_SECONDARY_SLOTS) return null;
        Slot created = createSlot(context, areaDoorway);
        // A failed build yields null rather than an exception.
        if (created == null) return null;
        created.lastUsedMillis = nowMillis;
        context.secondaries.put(path, created);
        return new ViewSlot(created.renderer, created.extractor);
    }

    /** Makes the view at {@code path} the primary one, keeping the previous primary as a secondary slot. */
    public void promote(Context context, PortalViewPath path) {
        // A path with no secondary just becomes owner and keeps the current primary renderer.
        Slot slot = context.secondaries.remove(path);
        if (slot == null) {
            context.primaryOwner = path;
            return;
        }
        // The outgoing primary keeps its last use time, so it ages from when it was last drawn
        // rather than from the swap.
        Slot previous = new Slot(context.renderer, context.extractor, context.state);
        previous.lastUsedMillis = context.primaryUsedMillis;
        context.renderer = slot.renderer;
        context.extractor = slot.extractor;
        context.state = slot.state;
        // With no previous owner the demoted pair is filed under a fixed retired path, so sweeps
        // and reclaims still see it.
        if (context.primaryOwner != null) context.secondaries.put(context.primaryOwner, previous);
        else context.secondaries.put(PortalViewPath.ROOT.append(
                Identifier.fromNamespaceAndPath(
                        "melnevex_portals", "retired")), previous);
        context.primaryOwner = path;
    }

    /**
     * Strictly greater: last used at 1000 ms, a slot is still busy at 31000 ms and idle from 31001
     * ms.
     */
    static boolean idle(Slot slot, long nowMillis) {return nowMillis - slot.lastUsedMillis > SLOT_IDLE_MILLIS;}

    /**
     * Without a main renderer any idle slot may be reclaimed.
     */
    static @Nullable Slot reclaimIdle(Map<PortalViewPath, Slot> slots, PortalViewPath path, long nowMillis) {
        return reclaimIdle(slots, path, nowMillis, null);
    }

    static @Nullable Slot reclaimIdle(Map<PortalViewPath, Slot> slots, PortalViewPath path, long nowMillis,
                                      LevelRenderer mainRenderer) {
        // Walks slots in map order, moves the first eligible idle one to path with a fresh time,
        // and returns straight after put without touching the iterator again.
        Iterator<Map.Entry<PortalViewPath, Slot>> iterator = slots.entrySet().iterator();
        while (iterator.hasNext()) {
            Slot slot = iterator.next().getValue();
            if (!idle(slot, nowMillis)) continue;
            if (mainRenderer != null && slot.renderer == mainRenderer) continue;
            iterator.remove();
            slot.lastUsedMillis = nowMillis;
            slots.put(path, slot);
            return slot;
        }
        return null;
    }

    /** Releases secondary slots that have stayed idle, except those still in use by the active world. */
    public void sweepSlots(long frame) {
        // frame is not read; only idle time and renderer identity decide.
        long nowMillis = System.nanoTime() / 1_000_000L;
        for (Context context : contexts.values()) {
            if (context.secondaries.isEmpty()) continue;
            Iterator<Map.Entry<PortalViewPath, Slot>> iterator = context.secondaries.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<PortalViewPath, Slot> entry = iterator.next();
                Slot slot = entry.getValue();
                if (!idle(slot, nowMillis)) continue;
                // Kept even when idle: the slot whose extractor is the level's current one, one
                // holding the game's current renderer, and one holding the original renderer.
                if (slot.extractor == context.level.levelExtractor
                        || slot.renderer == Minecraft.getInstance().levelRenderer
                        || slot.renderer == originalRenderer) continue;
                // Removed through the iterator before release, so the map never lists a closed
                // renderer.
                iterator.remove();
                releaseSlot(context, slot);
            }
        }
    }

    private @Nullable Slot createSlot(Context context, PortalFrame areaDoorway) {
        Minecraft mc = Minecraft.getInstance();
        // Without a bootstrap there is no original renderer to take the cloud texture from, so no
        // slot is built.
        if (bootstrap == null) return null;
        // As in obtain, the game's pointers are switched to the new pieces during construction and
        // restored by the finally block.
        LevelRenderState oldState = mc.gameRenderer.gameRenderState().levelRenderState;
        LevelRenderer oldRenderer = mc.levelRenderer;
        LevelExtractor oldExtractor = mc.levelExtractor;
        try {
            LevelRenderState state = new LevelRenderState();
            mc.gameRenderer.gameRenderState().levelRenderState = state;
            LevelRenderer renderer = new LevelRenderer(mc.getEntityRenderDispatcher(),
                    mc.getBlockEntityRenderDispatcher(), mc.getModelManager(), mc.getTextureManager(),
                    mc.getAtlasManager(), mc.getShaderManager(), mc.gameRenderer, mc.getWindow().getWidth(),
                    mc.getWindow().getHeight());
            mc.levelRenderer = renderer;
            LevelExtractor extractor = new LevelExtractor(mc, state, renderer);
            mc.levelExtractor = extractor;
            Slot slot = new Slot(renderer, extractor, state);
            PortalViewAreas.register(renderer, context.level, areaDoorway);
            try {
                renderer.cloudRenderer().texture = originalRenderer.cloudRenderer().texture;
                /* Built with the slot's world active. */
                try (var ignored = enter(context)) {
                    extractor.setLevel(context.level);
                    PortalViewAreas.buildNow(renderer, extractor, context.level);
                }
            } catch (RuntimeException | Error failure) {
                /* Released with the slot's world active, then rethrown. */
                try (var ignored = enter(context)) {
                    extractor.setLevel(null);
                    renderer.close();
                }
                // The rethrown RuntimeException is caught below and turned into null; an Error
                // passes on to the caller.
                throw failure;
            }
            /* Joined only once the slot has been built. */
            PortalRenderSlots.join(context.level, context.level.levelExtractor,
                    context.extractor, extractor);
            return slot;
        } catch (RuntimeException failure) {
            MelneVexPortals.LOGGER.warn("Could not create a second renderer for {}",
                    context.level.dimension().identifier(), failure);
            return null;
        } finally {
            mc.levelRenderer = oldRenderer;
            mc.levelExtractor = oldExtractor;
            mc.gameRenderer.gameRenderState().levelRenderState = oldState;
        }
    }

    /**
     * The slot leaves the world's render-slot group and the chunk cache's extractor list first; a
     * slot holding the original renderer stops there and stays open.
     */
    private void releaseSlot(Context context, Slot slot) {
        PortalRenderSlots.leave(context.level, slot.extractor);
        if (context.level.getChunkSource() instanceof PortalChunkCache chunks) {
            chunks.forgetExtractor(slot.extractor);
        }
        if (slot.renderer == originalRenderer) return;
        Minecraft mc = Minecraft.getInstance();
        LevelRenderer oldRenderer = mc.levelRenderer;
        LevelExtractor oldExtractor = mc.levelExtractor;
        // Inside the world's scope the game's renderer and extractor point at the slot while its
        // extractor is detached and its renderer closed; the finally block restores the pointers
        // from before the scope.
        try (var ignored = enter(context)) {
            mc.levelRenderer = slot.renderer;
            mc.levelExtractor = slot.extractor;
            slot.extractor.setLevel(null);
            slot.renderer.close();
        } finally {
            mc.levelRenderer = oldRenderer;
            mc.levelExtractor = oldExtractor;
        }
    }

    /**
     * Releases from a copy, then empties the map and drops the world's render-slot group.
     */
    private void releaseSlots(Context context) {
        for (Slot slot : List.copyOf(context.secondaries.values())) releaseSlot(context, slot);
        context.secondaries.clear();
        PortalRenderSlots.forget(context.level);
    }

    /**
     * Engage a world whose renderer and extractor already exist, without rebuilding either: only the
     * {@code Minecraft} pointers and the game renderer's level move.
     */
    public void enterSeamless(Context context) {
        // Unlike a Scope nothing is restored later and the connection's level is left alone, but
        // the game renderer is given the level, which activate does not do; adoptNetworkLevel
        // moves the connection separately.
        Minecraft mc = Minecraft.getInstance();
        mc.level = context.level;
        mc.levelRenderer = context.renderer;
        mc.levelExtractor = context.extractor;
        mc.particleEngine = context.particles;
        mc.gameRenderer.gameRenderState().levelRenderState = context.state;
        mc.gameRenderer.setLevel(context.level);
    }

    /**
     * No-op without a connection.
     */
    public void adoptNetworkLevel(Context context) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() != null) mc.getConnection().level = context.level;
    }

    /**
     * Field initialisers capture the game's pointers, including the connection's level, before the
     * constructor body activates the context; close writes every one back. A connection must
     * exist, since both capture and activate read getConnection().
     */
    public final class Scope implements AutoCloseable {
        private final Minecraft mc = Minecraft.getInstance();
        private final ClientLevel level = mc.level;
        private final ClientLevel packetLevel = mc.getConnection().level;
        private final LevelRenderer renderer = mc.levelRenderer;
        private final LevelExtractor extractor = mc.levelExtractor;
        private final LevelRenderState state = mc.gameRenderer.gameRenderState().levelRenderState;
        private final ParticleEngine particles = mc.particleEngine;
        Scope(Context c) {activate(c);}
        @Override public void close() {
            mc.level = level;
            mc.levelRenderer = renderer;
            mc.levelExtractor = extractor;
            mc.gameRenderer.gameRenderState().levelRenderState = state;
            mc.particleEngine = particles;
            mc.getConnection().level = packetLevel;
        }
    }

    /**
     * Points all six references at the context and saves nothing, which lets reuseForTravel leave
     * the world active.
     */
    private static void activate(Context c) {
        Minecraft mc = Minecraft.getInstance();
        mc.level = c.level;
        mc.levelRenderer = c.renderer;
        mc.levelExtractor = c.extractor;
        mc.particleEngine = c.particles;
        mc.gameRenderer.gameRenderState().levelRenderState = c.state;
        mc.getConnection().level = c.level;
    }

    /**
     * Switches the game to a retained world for a crossing and returns its level, or null when the
     * world is not retained or PortalReadiness refuses its ready revision for the subscription.
     * The switch is not scoped; isReusing stays true until finishTravel.
     */
    public ClientLevel reuseForTravel(ResourceKey<Level> key, int currentSubscription) {
        captureActive();
        Context c = contexts.get(key);
        if (c == null || !PortalReadiness.transferAllowed(c.readyRevision, currentSubscription)) return null;
        activate(c);
        reusing = true;
        return c.level;
    }

    public boolean isReusing() {return reusing;}
    public void finishTravel() {reusing = false;}

    /**
     * After a resource reload, each retained renderer other than the original is told all sections
     * changed, takes the original's current cloud texture again and is flagged for a cloud
     * rebuild, each under its own world. Owned worlds also drop their particles.
     */
    public void reload() {
        for (Context c : contexts.values()) {
            List<Slot> pairs = new ArrayList<>(c.secondaries.values());
            // The primary is wrapped in a temporary Slot only so it passes through the same loop
            // as the secondaries.
            pairs.add(new Slot(c.renderer, c.extractor, c.state));
            for (Slot pair : pairs) {
                if (pair.renderer == originalRenderer) continue;
                try (var ignored = enter(c)) {
                    pair.extractor.allChanged();
                    pair.renderer.cloudRenderer().texture = originalRenderer.cloudRenderer().texture;
                    pair.renderer.cloudRenderer().needsRebuild = true;
                }
            }
            if (c.owned) c.particles.clearParticles();
        }
    }

    /**
     * The active world is never disposed. Captured worlds lose only their secondary slots; owned
     * ones also clear their portal chunk cache, release their renderer and particles, and post a
     * level unload event.
     */
    private void dispose(Context c) {
        if (c.level == Minecraft.getInstance().level) return;
        releaseSlots(c);
        if (c.owned) {
            if (c.level.getChunkSource() instanceof PortalChunkCache chunks) chunks.clear();
            releaseRenderer(c);
            c.particles.clearParticles();
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(c.level));
        }
    }

    /**
     * The game's pointers go back to the originals first, so no renderer closed below stays
     * installed.
     */
    @Override public void close() {
        Minecraft mc = Minecraft.getInstance();
        if (originalRenderer != null) {
            mc.levelRenderer = originalRenderer;
            mc.levelExtractor = originalExtractor;
            mc.particleEngine = originalParticles;
            mc.gameRenderer.gameRenderState().levelRenderState = originalState;
        }
        // Unlike dispose this includes the active world, and a captured world's primary renderer
        // is released too unless it is the original.
        for (Context c : contexts.values()) {
            releaseSlots(c);
            if (c.owned) {
                if (c.level.getChunkSource() instanceof PortalChunkCache chunks) chunks.clear();
                releaseRenderer(c);
                c.particles.clearParticles();
                if (c.level != mc.level) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(c.level));
            } else if (c.renderer != originalRenderer) releaseRenderer(c);
        }
        contexts.clear();
        descriptors.clear();
        bootstrap = null;
        originalRenderer = null;
        originalExtractor = null;
        originalState = null;
        originalParticles = null;
        // Every field returns to its initial value, so a new session accepts generation 0 again
        // and captures a new bootstrap; the static render-slot and view-area registries are
        // cleared as well.
        generation = -1;
        ticks = 0;
        reusing = false;
        PortalRenderSlots.clear();
        PortalViewAreas.reset();
    }

    /**
     * The original renderer is never closed; any other is detached from its level and closed with
     * its world active.
     */
    private void releaseRenderer(Context c) {
        if (c.renderer == originalRenderer) return;
        try (var ignored = enter(c)) {
            c.extractor.setLevel(null);
            c.renderer.close();
        }
    }
}
