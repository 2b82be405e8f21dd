/*
 * Keeps extra client worlds alive next to the one the player is in, so portals can show and
 * simulate other dimensions. Each dimension key maps to a Context holding its ClientLevel,
 * renderer, extractor, render state and particle engine; contexts are built lazily from server
 * descriptors, fed forwarded vanilla packets, ticked, and expired when unused. Scope points
 * Minecraft's global level, renderer, extractor, render state, particle engine and connection
 * level at one context and puts the saved values back on close, so code that reads those globals
 * acts on the portal world. Each context lends its own renderer to one view path at a time and up
 * to three secondary slots to others. The first captured context records the game's own renderer,
 * which the release paths here skip.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.net.RemoteDimensionDescriptorPayload;
import com.melnevex.portals.net.RemoteWorldPacketPayload;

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
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class PortalWorldRuntime implements AutoCloseable {
  /**
   * Set only while accept decodes and handles a forwarded packet; the previous value is saved and
   * restored, so a nested call leaves the outer value intact.
   */
  private static boolean remotePacket;

  public static boolean applyingRemotePacket() {
    return remotePacket;
  }

  /**
   * Per-dimension bundle. readyRevision starts at -1 and is checked by reuseForTravel;
   * lastUsedTick is compared with the runtime's tick counter to expire unused contexts.
   */
  public static final class Context {
    public final ClientLevel level;
    public LevelRenderer renderer;
    public LevelExtractor extractor;
    public LevelRenderState state;
    public final ParticleEngine particles;
    public final boolean owned;
    public int readyRevision = -1;
    public long lastUsedTick;

    /**
     * primaryOwner is the view path that currently holds this context's own renderer and
     * primaryFrame is the frame it last claimed it in. secondaries keeps insertion order, so
     * reclaimIdle scans the oldest entries first.
     */
    PortalViewPath primaryOwner;
    long primaryFrame = Long.MIN_VALUE;
    long primaryUsedMillis;
    final Map<PortalViewPath, Slot> secondaries = new LinkedHashMap<>();

    Context(
        ClientLevel level,
        LevelRenderer renderer,
        LevelExtractor extractor,
        LevelRenderState state,
        ParticleEngine particles,
        boolean owned
    ) {
      this.level = level;
      this.renderer = renderer;
      this.extractor = extractor;
      this.state = state;
      this.particles = particles;
      this.owned = owned;
    }
  }

  /**
   * An extra renderer, extractor and state bound to the same level; lastUsedMillis is in monotonic
   * milliseconds from System.nanoTime.
   */
  public static final class Slot {
    public LevelRenderer renderer;
    public LevelExtractor extractor;
    public LevelRenderState state;
    long lastUsedMillis;

    Slot(LevelRenderer renderer, LevelExtractor extractor, LevelRenderState state) {
      this.renderer = renderer;
      this.extractor = extractor;
      this.state = state;
    }
  }

  public record ViewSlot(LevelRenderer renderer, LevelExtractor extractor) {}

  /**
   * A context can hold at most three secondary slots, and a slot counts as idle after more than 30
   * seconds without use.
   */
  private static final int MAX_SECONDARY_SLOTS = 3;
  private static final long SLOT_IDLE_MILLIS = 30_000L;

  /**
   * Replaced as a whole each time describe accepts a newer generation.
   */
  private final Map<ResourceKey<Level>, RemoteDimensionDescriptorPayload.Descriptor> descriptors = new LinkedHashMap<>();
  private final Map<ResourceKey<Level>, Context> contexts = new LinkedHashMap<>();
  /**
   * Starts at -1, so the first payload with generation 0 or higher is accepted; a later payload
   * that repeats generation 0 is rejected.
   */
  private int generation = -1;
  private long ticks;
  private boolean reusing;
  private Context bootstrap;
  private LevelRenderer originalRenderer;
  private LevelExtractor originalExtractor;
  private LevelRenderState originalState;
  private ParticleEngine originalParticles;

  /**
   * Does nothing when the game has no level. Otherwise it registers the level and renderer the
   * game is showing right now, unless the context for that dimension already holds that exact
   * level.
   */
  public void captureActive() {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) {
      return;
    }
    Context current = this.contexts.get(mc.level.dimension());
    if (current == null || current.level != mc.level) {
      // A stale context whose renderer is no longer the live one can be torn down fully; if the
      // live renderer is still its own, only its slots are released so the game keeps rendering.
      if (current != null && current.renderer != mc.levelRenderer) {
        this.dispose(current);
      } else if (current != null) {
        this.releaseSlots(current);
      }
      // Drops other contexts that point at the live renderer with a different level, so the game's
      // renderer is never listed under two worlds.
      this.contexts.values().removeIf(c -> c.level != mc.level && c.renderer == mc.levelRenderer);
      // owned is false for the very first capture and for any capture that uses the recorded
      // original renderer; it is true only when a bootstrap exists and the game now draws with a
      // different renderer.
      Context captured = new Context(mc.level, mc.levelRenderer, mc.levelExtractor, mc.gameRenderer.gameRenderState().levelRenderState, mc.particleEngine, this.bootstrap != null && mc.levelRenderer != this.originalRenderer);
      this.contexts.put(mc.level.dimension(), captured);
      if (this.bootstrap == null) {
        this.bootstrap = captured;
        this.originalRenderer = mc.levelRenderer;
        this.originalExtractor = mc.levelExtractor;
        this.originalState = mc.gameRenderer.gameRenderState().levelRenderState;
        this.originalParticles = mc.particleEngine;
      }
    }
  }

  /**
   * Returns false and changes nothing unless the generation is strictly newer. Contexts for
   * dimensions missing from the new list are disposed, except the one the player is in; the key
   * set is copied because entries are removed during the loop.
   */
  public boolean describe(RemoteDimensionDescriptorPayload payload) {
    if (payload.generation() <= this.generation) {
      return false;
    }
    this.generation = payload.generation();
    this.descriptors.clear();
    payload.dimensions().forEach(d -> this.descriptors.put(d.dimension(), d));
    for (ResourceKey<Level> key : List.copyOf(this.contexts.keySet())) {
      Context c = this.contexts.get(key);
      if (!this.descriptors.containsKey(key) && c.level != Minecraft.getInstance().level) {
        this.dispose(c);
        this.contexts.remove(key);
      }
    }
    return true;
  }

  public Context get(ResourceKey<Level> key) {
    return this.contexts.get(key);
  }

  /**
   * Sums pending section compiles over every renderer except main, primary and secondary alike.
   * The identity set counts a renderer shared by two entries once: primary with 5 queued, slot
   * with 2, and main excluded gives 7.
   */
  public int compileQueueOutside(LevelRenderer main) {
    Set<LevelRenderer> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    int queued = 0;
    for (Context context : this.contexts.values()) {
      List<LevelRenderer> renderers = new ArrayList<>();
      renderers.add(context.renderer);
      for (Slot slot : context.secondaries.values()) {
        renderers.add(slot.renderer);
      }
      for (LevelRenderer renderer : renderers) {
        if (renderer == null || renderer == main || !seen.add(renderer)) {
          continue;
        }
        SectionRenderDispatcher dispatcher = renderer.sectionRenderDispatcher();
        if (dispatcher != null) {
          queued += dispatcher.getCompileQueueSize();
        }
      }
    }
    return queued;
  }

  public void touch(Context context) {
    context.lastUsedTick = this.ticks;
  }

  /**
   * Returns the existing context, or null when there is no descriptor, connection or current
   * level; otherwise builds a new owned one.
   */
  public Context obtain(ResourceKey<Level> key) {
    this.captureActive();
    Context existing = this.contexts.get(key);
    if (existing != null) {
      return existing;
    }
    RemoteDimensionDescriptorPayload.Descriptor descriptor = this.descriptors.get(key);
    Minecraft mc = Minecraft.getInstance();
    ClientPacketListener connection = mc.getConnection();
    if (descriptor == null || connection == null || mc.level == null) {
      return null;
    }
    // The renderer, extractor and level are built while the new state, renderer and extractor sit
    // in the globals; the finally block restores the game's own three whether construction
    // succeeds or throws.
    LevelRenderState oldState = mc.gameRenderer.gameRenderState().levelRenderState;
    LevelRenderer oldRenderer = mc.levelRenderer;
    LevelExtractor oldExtractor = mc.levelExtractor;
    try {
      LevelRenderState state = new LevelRenderState();
      mc.gameRenderer.gameRenderState().levelRenderState = state;
      LevelRenderer renderer = new LevelRenderer(mc.getEntityRenderDispatcher(), mc.getBlockEntityRenderDispatcher(), mc.getModelManager(), mc.getTextureManager(), mc.getAtlasManager(), mc.getShaderManager(), mc.gameRenderer, mc.getWindow().getWidth(), mc.getWindow().getHeight());
      mc.levelRenderer = renderer;
      LevelExtractor extractor = new LevelExtractor(mc, state, renderer);
      mc.levelExtractor = extractor;
      // Difficulty and hardcore are copied from the player's current level; flatness, dimension
      // type, debug flag, biome seed and sea level come from the descriptor.
      ClientLevel.ClientLevelData data = new ClientLevel.ClientLevelData(mc.level.getDifficulty(), mc.level.getLevelData().isHardcore(), descriptor.isFlat());
      ClientLevel level = new ClientLevel(connection, data, key, descriptor.dimensionType(), 4, 4, extractor, descriptor.isDebug(), descriptor.biomeSeed(), descriptor.seaLevel());
      ParticleEngine particles = new ParticleEngine(level, mc.particleEngine.resourceManager);
      Context context = new Context(level, renderer, extractor, state, particles, true);
      try {
        // Shares the cloud texture of the game's original renderer, which captureActive recorded
        // at the top of this method.
        renderer.cloudRenderer().texture = this.originalRenderer.cloudRenderer().texture;
        try (Scope ignored = this.enter(context)) {
          extractor.setLevel(level);
        }
      } catch (RuntimeException | Error failure) {
        this.releaseRenderer(context);
        throw failure;
      }
      this.contexts.put(key, context);
      return context;
    } finally {
      mc.levelRenderer = oldRenderer;
      mc.levelExtractor = oldExtractor;
      mc.gameRenderer.gameRenderState().levelRenderState = oldState;
    }
  }

  /**
   * Bytes for a dimension that cannot be obtained are dropped silently. Decoding and handling run
   * inside a Scope, so the vanilla handler writes into the portal level and not the player's.
   */
  public void accept(ResourceKey<Level> dimension, byte[] bytes) {
    Context context = this.obtain(dimension);
    if (context == null) {
      return;
    }
    boolean previousRemotePacket = remotePacket;
    remotePacket = true;
    try (Scope ignored = this.enter(context)) {
      ClientPacketListener listener = Minecraft.getInstance().getConnection();
      RemoteWorldPacketPayload.decodeVanilla(bytes, listener.registryAccess(), listener.getConnectionType()).handle(listener);
      // Pending light updates are flushed right away so the freshly applied chunks and blocks are
      // lit.
      context.level.pollLightUpdates();
      context.level.getLightEngine().runLightUpdates();
    } finally {
      remotePacket = previousRemotePacket;
    }
    // Receiving packets keeps the context alive against the 600-tick expiry in tick.
    context.lastUsedTick = this.ticks;
  }

  /**
   * Advances the tick counter and simulates every context except the player's own level, which the
   * game ticks itself. The values are copied first because expired contexts are removed during the
   * loop.
   */
  public void tick() {
    this.captureActive();
    this.ticks++;
    Minecraft mc = Minecraft.getInstance();
    for (Context context : List.copyOf(this.contexts.values())) {
      if (context.level == mc.level) {
        continue;
      }
      // After more than 600 ticks without use, an owned context is disposed and removed; a
      // captured one stays registered and only has its chunk cache cleared.
      if (this.ticks - context.lastUsedTick > 600) {
        if (context.owned) {
          this.dispose(context);
          this.contexts.remove(context.level.dimension());
        } else if (context.level.getChunkSource() instanceof PortalChunkCache chunks) {
          chunks.clear();
        }
        continue;
      }
      // Lighting still runs while paused; game time, sky brightness, entities, block entities and
      // particles advance only when not paused, by one tick each.
      try (Scope ignored = this.enter(context)) {
        context.level.pollLightUpdates();
        context.level.getLightEngine().runLightUpdates();
        if (mc.isPaused()) {
          continue;
        }
        context.level.setTimeFromServer(context.level.getGameTime() + 1L);
        context.level.environmentAttributes().invalidateTickCache();
        context.level.updateSkyBrightness();
        context.level.tickEntities();
        context.level.tickBlockEntities();
        context.particles.tick();
      }
    }
  }

  public Scope enter(Context context) {
    return new Scope(context);
  }

  /**
   * Resolution order: the path's own secondary, then the primary, then an idle secondary taken
   * over, then a new slot. Returns null when all three secondaries are busy or creation fails.
   */
  public ViewSlot slotFor(Context context, PortalViewPath path, long frame) {
    long nowMillis = System.nanoTime() / 1_000_000L;
    Slot own = context.secondaries.get(path);
    if (own != null) {
      own.lastUsedMillis = nowMillis;
      return new ViewSlot(own.renderer, own.extractor);
    }
    // The primary goes to its current owner, to anyone if unowned, or to anyone once the owner
    // skipped a frame. Owner last at frame 10: a request at frame 11 finds 10 < 10 false and gets
    // a secondary, while one at frame 12 finds 10 < 11 and takes the primary.
    if (path.equals(context.primaryOwner) || context.primaryOwner == null || context.primaryFrame < frame - 1) {
      context.primaryOwner = path;
      context.primaryFrame = frame;
      context.primaryUsedMillis = nowMillis;
      return new ViewSlot(context.renderer, context.extractor);
    }
    Slot reclaimed = reclaimIdle(context.secondaries, path, nowMillis);
    if (reclaimed != null) {
      return new ViewSlot(reclaimed.renderer, reclaimed.extractor);
    }
    if (context.secondaries.size() >= MAX_SECONDARY_SLOTS) {
      return null;
    }
    Slot created = this.createSlot(context);
    if (created == null) {
      return null;
    }
    created.lastUsedMillis = nowMillis;
    context.secondaries.put(path, created);
    return new ViewSlot(created.renderer, created.extractor);
  }

  /**
   * Swaps the path's secondary into the primary position; the old primary becomes a secondary
   * under the previous owner's path, or under a fixed retired path when there was no owner. With
   * no secondary for the path, only the owner changes.
   */
  public void promote(Context context, PortalViewPath path) {
    Slot slot = context.secondaries.remove(path);
    if (slot == null) {
      context.primaryOwner = path;
      return;
    }
    Slot previous = new Slot(context.renderer, context.extractor, context.state);
    previous.lastUsedMillis = context.primaryUsedMillis;
    context.renderer = slot.renderer;
    context.extractor = slot.extractor;
    context.state = slot.state;
    if (context.primaryOwner != null) {
      context.secondaries.put(context.primaryOwner, previous);
    } else {
      context.secondaries.put(
          PortalViewPath.ROOT.append(Identifier.fromNamespaceAndPath("melnevex_portals", "retired")),
          previous);
    }
    context.primaryOwner = path;
  }

  /**
   * Strictly more than 30000 ms since last use, so exactly 30000 ms is not idle.
   */
  static boolean idle(Slot slot, long nowMillis) {
    return nowMillis - slot.lastUsedMillis > SLOT_IDLE_MILLIS;
  }

  /**
   * Takes the first idle slot in insertion order, moves it under the new path with a fresh
   * timestamp, and returns null if none is idle. Returning right after put avoids using the
   * iterator after the map changes.
   */
  static Slot reclaimIdle(Map<PortalViewPath, Slot> slots, PortalViewPath path, long nowMillis) {
    Iterator<Map.Entry<PortalViewPath, Slot>> iterator = slots.entrySet().iterator();
    while (iterator.hasNext()) {
      Slot slot = iterator.next().getValue();
      if (idle(slot, nowMillis)) {
        iterator.remove();
        slot.lastUsedMillis = nowMillis;
        slots.put(path, slot);
        return slot;
      }
    }
    return null;
  }

  /**
   * Releases idle secondaries in every context, but keeps any whose extractor is the level's
   * current one or whose renderer is the live or original renderer, since closing those would
   * break active rendering.
   */
  public void sweepSlots(long frame) {
    long nowMillis = System.nanoTime() / 1_000_000L;
    for (Context context : this.contexts.values()) {
      if (context.secondaries.isEmpty()) {
        continue;
      }
      Iterator<Map.Entry<PortalViewPath, Slot>> iterator = context.secondaries.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<PortalViewPath, Slot> entry = iterator.next();
        Slot slot = entry.getValue();
        if (!idle(slot, nowMillis)
            || slot.extractor == context.level.levelExtractor
            || slot.renderer == Minecraft.getInstance().levelRenderer
            || slot.renderer == this.originalRenderer) {
          continue;
        }
        iterator.remove();
        this.releaseSlot(context, slot);
      }
    }
  }

  /**
   * Same construction sequence as obtain, but bound to the context's existing level; returns null
   * before bootstrap, since the cloud texture comes from the original renderer.
   */
  private Slot createSlot(Context context) {
    Minecraft mc = Minecraft.getInstance();
    if (this.bootstrap == null) {
      return null;
    }
    LevelRenderState oldState = mc.gameRenderer.gameRenderState().levelRenderState;
    LevelRenderer oldRenderer = mc.levelRenderer;
    LevelExtractor oldExtractor = mc.levelExtractor;
    try {
      LevelRenderState state = new LevelRenderState();
      mc.gameRenderer.gameRenderState().levelRenderState = state;
      LevelRenderer renderer = new LevelRenderer(
          mc.getEntityRenderDispatcher(),
          mc.getBlockEntityRenderDispatcher(),
          mc.getModelManager(),
          mc.getTextureManager(),
          mc.getAtlasManager(),
          mc.getShaderManager(),
          mc.gameRenderer,
          mc.getWindow().getWidth(),
          mc.getWindow().getHeight());
      mc.levelRenderer = renderer;
      LevelExtractor extractor = new LevelExtractor(mc, state, renderer);
      mc.levelExtractor = extractor;
      Slot slot = new Slot(renderer, extractor, state);
      try {
        renderer.cloudRenderer().texture = this.originalRenderer.cloudRenderer().texture;
        try (Scope ignored = this.enter(context)) {
          extractor.setLevel(context.level);
        }
      } catch (RuntimeException | Error failure) {
        try (Scope ignored = this.enter(context)) {
          extractor.setLevel(null);
          renderer.close();
        }
        throw failure;
      }
      // Hands the level, its current extractor, the primary extractor and the new one to
      // PortalRenderSlots once the slot is fully built.
      PortalRenderSlots.join(context.level, context.level.levelExtractor, context.extractor, extractor);
      return slot;
    } catch (RuntimeException failure) {
      MelneVexPortals.LOGGER.warn("Could not create a second renderer for {}", context.level.dimension().identifier(), failure);
      return null;
    } finally {
      mc.levelRenderer = oldRenderer;
      mc.levelExtractor = oldExtractor;
      mc.gameRenderer.gameRenderState().levelRenderState = oldState;
    }
  }

  /**
   * Unregisters the extractor from PortalRenderSlots and from the level's chunk cache before
   * anything is closed; the original renderer is only unregistered, never closed.
   */
  private void releaseSlot(Context context, Slot slot) {
    PortalRenderSlots.leave(context.level, slot.extractor);
    if (context.level.getChunkSource() instanceof PortalChunkCache chunks) {
      chunks.forgetExtractor(slot.extractor);
    }
    if (slot.renderer == this.originalRenderer) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    LevelRenderer oldRenderer = mc.levelRenderer;
    LevelExtractor oldExtractor = mc.levelExtractor;
    // The slot's own renderer and extractor are put into the globals inside the context's scope
    // while it is detached and closed, then the saved pair is restored.
    try (Scope ignored = this.enter(context)) {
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
   * Closes every secondary, empties the map and drops the level's PortalRenderSlots entry; the
   * primary renderer is untouched.
   */
  private void releaseSlots(Context context) {
    for (Slot slot : List.copyOf(context.secondaries.values())) {
      this.releaseSlot(context, slot);
    }
    context.secondaries.clear();
    PortalRenderSlots.forget(context.level);
  }

  /**
   * Makes the context the game's current world with no restore and informs the game renderer;
   * unlike activate it leaves the connection level alone, which adoptNetworkLevel sets separately.
   */
  public void enterSeamless(Context context) {
    Minecraft mc = Minecraft.getInstance();
    mc.level = context.level;
    mc.levelRenderer = context.renderer;
    mc.levelExtractor = context.extractor;
    mc.particleEngine = context.particles;
    mc.gameRenderer.gameRenderState().levelRenderState = context.state;
    mc.gameRenderer.setLevel(context.level);
  }

  public void adoptNetworkLevel(Context context) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.getConnection() != null) {
      mc.getConnection().level = context.level;
    }
  }

  /**
   * Field initializers run before the constructor body, so all six previous globals are saved
   * before activate replaces them. The connection must be non-null both when a scope opens and
   * when it closes.
   */
  public final class Scope implements AutoCloseable {
    private final Minecraft mc = Minecraft.getInstance();
    private final ClientLevel level = this.mc.level;
    private final ClientLevel packetLevel = this.mc.getConnection().level;
    private final LevelRenderer renderer = this.mc.levelRenderer;
    private final LevelExtractor extractor = this.mc.levelExtractor;
    private final LevelRenderState state = this.mc.gameRenderer.gameRenderState().levelRenderState;
    private final ParticleEngine particles = this.mc.particleEngine;

    Scope(Context c) {
      activate(c);
    }

    @Override
    public void close() {
      this.mc.level = this.level;
      this.mc.levelRenderer = this.renderer;
      this.mc.levelExtractor = this.extractor;
      this.mc.gameRenderer.gameRenderState().levelRenderState = this.state;
      this.mc.particleEngine = this.particles;
      this.mc.getConnection().level = this.packetLevel;
    }
  }

  /**
   * Points all six globals, including the connection's level, at the context without saving
   * anything to restore.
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
   * Returns null when there is no context or PortalReadiness refuses its readyRevision for the
   * current subscription; otherwise switches the globals to it without a restore and sets reusing
   * until finishTravel clears it.
   */
  public ClientLevel reuseForTravel(ResourceKey<Level> key, int currentSubscription) {
    this.captureActive();
    Context c = this.contexts.get(key);
    if (c == null || !PortalReadiness.transferAllowed(c.readyRevision, currentSubscription)) {
      return null;
    }
    activate(c);
    this.reusing = true;
    return c.level;
  }

  public boolean isReusing() {
    return this.reusing;
  }

  public void finishTravel() {
    this.reusing = false;
  }

  /**
   * Re-extracts every renderer pair except the original, recopies the original cloud texture and
   * flags clouds for rebuild. The primary is wrapped in a temporary Slot only so both kinds share
   * one loop.
   */
  public void reload() {
    for (Context c : this.contexts.values()) {
      List<Slot> pairs = new ArrayList<>(c.secondaries.values());
      pairs.add(new Slot(c.renderer, c.extractor, c.state));
      for (Slot pair : pairs) {
        if (pair.renderer == this.originalRenderer) {
          continue;
        }
        try (Scope ignored = this.enter(c)) {
          pair.extractor.allChanged();
          pair.renderer.cloudRenderer().texture = this.originalRenderer.cloudRenderer().texture;
          pair.renderer.cloudRenderer().needsRebuild = true;
        }
      }
      if (c.owned) {
        c.particles.clearParticles();
      }
    }
  }

  /**
   * Never touches the level the player is in. Secondaries are always released; chunk cache,
   * renderer, particles and the unload event apply to owned contexts only.
   */
  private void dispose(Context c) {
    if (c.level == Minecraft.getInstance().level) {
      return;
    }
    this.releaseSlots(c);
    if (c.owned) {
      if (c.level.getChunkSource() instanceof PortalChunkCache chunks) {
        chunks.clear();
      }
      this.releaseRenderer(c);
      c.particles.clearParticles();
      NeoForge.EVENT_BUS.post(new LevelEvent.Unload(c.level));
    }
  }

  /**
   * Restores the game's original globals first, then releases every context and resets all fields
   * to their initial values, so the runtime can capture again from scratch.
   */
  @Override
  public void close() {
    Minecraft mc = Minecraft.getInstance();
    if (this.originalRenderer != null) {
      mc.levelRenderer = this.originalRenderer;
      mc.levelExtractor = this.originalExtractor;
      mc.particleEngine = this.originalParticles;
      mc.gameRenderer.gameRenderState().levelRenderState = this.originalState;
    }
    for (Context c : this.contexts.values()) {
      this.releaseSlots(c);
      if (c.owned) {
        if (c.level.getChunkSource() instanceof PortalChunkCache chunks) {
          chunks.clear();
        }
        this.releaseRenderer(c);
        c.particles.clearParticles();
        // No unload event for the level the game is still showing.
        if (c.level != mc.level) {
          NeoForge.EVENT_BUS.post(new LevelEvent.Unload(c.level));
        }
      } else if (c.renderer != this.originalRenderer) {
        this.releaseRenderer(c);
      }
    }
    this.contexts.clear();
    this.descriptors.clear();
    this.bootstrap = null;
    this.originalRenderer = null;
    this.originalExtractor = null;
    this.originalState = null;
    this.originalParticles = null;
    this.generation = -1;
    this.ticks = 0;
    this.reusing = false;
    PortalRenderSlots.clear();
  }

  /**
   * Detaches and closes the context's primary renderer inside its scope; the game's original
   * renderer is skipped.
   */
  private void releaseRenderer(Context c) {
    if (c.renderer == this.originalRenderer) {
      return;
    }
    try (Scope ignored = this.enter(c)) {
      c.extractor.setLevel(null);
      c.renderer.close();
    }
  }
}
