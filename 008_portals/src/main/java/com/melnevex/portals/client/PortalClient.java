/*
 * Coordinates portals on the client. It is a single instance, created once by init, which
 * registers the event listeners and payload handlers and then holds the endpoint and far-world
 * cache, the view renderer, the crossing predictor and the packet reassembler. On each client tick
 * that has a level, a player and a connection, it updates portal lighting, rebuilds changed
 * openings and advances the runtime. It then maps the player's eye into far dimensions, and every
 * fifth tick it picks up to eight portals to subscribe to, tells the server and prepares one
 * destination. Server payloads update the catalog, links, far-world descriptors, environment and
 * readiness, and readiness is checked against the subscription generation before crossings are
 * allowed. On disconnect all of this is reset, so the next session starts again from generation
 * -1.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.client.far.FarTerrainClient;
import com.melnevex.portals.net.CrossingResultPayload;
import com.melnevex.portals.net.DimensionCatalogSyncPayload;
import com.melnevex.portals.net.DimensionReadyPayload;
import com.melnevex.portals.net.PortalLinkSyncPayload;
import com.melnevex.portals.net.PortalTravelBeginPayload;
import com.melnevex.portals.net.PortalViewSubscribePayload;
import com.melnevex.portals.net.RemoteDimensionDescriptorPayload;
import com.melnevex.portals.net.RemoteWorldAckPayload;
import com.melnevex.portals.net.RemoteWorldEnvironmentPayload;
import com.melnevex.portals.net.RemoteWorldPacketPayload;
import com.melnevex.portals.net.RemoteWorldReadyPayload;
import com.melnevex.portals.net.SeamlessHandoffPayload;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.renderpearl.api.GpuFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.resources.VanillaClientListeners;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Owns client cache, renderer, predictor, and payload decoding. */
public final class PortalClient {
    /**
     * The singleton is set once by init. Accessors such as runtime(), worlds() and
     * activePrediction() dereference it without a null check, so they must only be called after
     * init.
     */
    private static PortalClient instance;
    private final PortalWorldRuntime runtime = new PortalWorldRuntime();
    /**
     * Each far world gets its own resources, backed by a pool of off-screen render targets that
     * are created and destroyed through the allocator below.
     */
    private final PortalClientWorlds<RenderTarget> worlds = new PortalClientWorlds<>(id -> new PortalWorldResources<>(id,
            new PortalRenderTargetPool<RenderTarget>(new PortalRenderTargetPool.Allocator<>() {
                @Override
                public RenderTarget allocate(int w, int h) {
                    // Each pooled target is a colour texture in RGBA8 with a 32-bit float depth
                    // buffer, sized to the requested width and height.
                    return new TextureTarget("Portal", w, h, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
                }

                @Override
                public void free(RenderTarget t) {
                    // Releasing a target frees its GPU buffers, so a target must not be used again
                    // after the pool returns it.
                    t.destroyBuffers();
                }
            }, 3)));
    private final PortalViewEngine renderer = new PortalViewEngine(runtime, worlds);
    private final ClientCrossingPredictor predictor = new ClientCrossingPredictor();
    private final com.melnevex.portals.net.RemotePacketAssembler packets = new com.melnevex.portals.net.RemotePacketAssembler();
    /**
     * Client tick counter, advanced in onClientTick. It drives the five-tick subscription refresh
     * and the forty-tick heartbeat, is passed to the predictor, and is reset to 0 on disconnect.
     */
    private long tick;
    /**
     * subscription is the generation number: it is -1 until the first subscription is sent and
     * advances only when the subscribed set changes. sequence advances on every subscribe message,
     * heartbeats included, so each message carries a new number.
     */
    private int subscription = -1, sequence = -1;
    /**
     * The id-sorted list last sent to the server. It is compared against the new list to detect
     * changes, and updateFarSides and farDoorwayInto read it.
     */
    private java.util.List<Identifier> subscribed = java.util.List.of();
    /** Portals that remain relevant briefly so a required destination cannot flicker away. */
    private final java.util.Map<Identifier, Long> visibleUntil = new java.util.HashMap<>();

    /**
     * An entry in visibleUntil expires once the tick passes its stored value. At 20 ticks a second
     * this keeps a portal for 20 seconds after it was last seen.
     */
    private static final long SUBSCRIPTION_LINGER_TICKS = 400L;
    /** Openings whose surrounding sections need rebuilding. */
    private final java.util.List<PortalEndpoint> openingsToRemesh = new java.util.ArrayList<>();
    /**
     * Set by the predictor's preview callback, and cleared on cancel, on confirm and on
     * disconnect.
     */
    private ClientCrossingPredictor.State preview;

    /**
     * Private, so only init can create the single instance.
     */
    private PortalClient() {
    }

    public static void init(IEventBus bus) {
        // Repeated calls return early, so no listener is registered twice.
        if (instance != null) return;
        instance = new PortalClient();
        bus.addListener(PortalPipelines::register);
        bus.addListener(PortalClient::registerPackets);
        bus.addListener(PortalClient::reloadListener);
        bus.addListener(PlanetPresetScreen::register);
        bus.addListener(TallView::addPacks);
        WorldMapClient.init(bus);
        ClientWrapShift.init(bus);
        FarTerrainClient.init(bus);
        PortalCaptureShots.register();
        PortalSeamProbe.register();
        PortalTallProbe.register();
        // This listener goes on the game event bus rather than the mod bus passed in.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(PlanetPresetScreen::preferPlanet);
        // Lets the dynamic light system ask about portal mouths.
        com.melnevex.core.client.light.DynamicLights.setPortalMouthProvider(new PortalMouths());
    }

    /**
     * The mapped viewing eye for a far level that is not the player's own, or null when
     * {@code play} is the player's level or the runtime holds no matching context for it.
     */
    public static net.minecraft.world.phys.Vec3 viewEyeIn(ClientLevel play) {
        // The singleton is read once into a local so that the null check and the later use see the
        // same value.
        PortalClient client = instance;
        Minecraft mc = Minecraft.getInstance();
        if (client == null || play == null || mc.player == null || mc.player.level() == play) return null;
        PortalWorldRuntime.Context context = client.runtime.get(play.dimension());
        // The context must hold this exact level object; a context for the same dimension but a
        // different level yields null.
        return context == null || context.level != play ? null : context.viewEye;
    }

    /**
     * Per tick: maps the player's eye through the nearest subscribed portal into each far
     * dimension, stores it on that dimension's context, and animates blocks near the
     * doorways that open there.
     */
    private void updateFarSides(Minecraft mc) {
        // The eye is converted to the portal vector type so the portal transforms can map it.
        Vec3d eye = Vec3d.of(mc.player.getEyePosition());
        // Insertion order follows the subscription list, so the doorways are animated in that
        // order.
        java.util.Map<ResourceKey<Level>, java.util.List<PortalFrame>> open = new java.util.LinkedHashMap<>();
        java.util.Map<ResourceKey<Level>, net.minecraft.world.phys.Vec3> placements = new java.util.HashMap<>();
        java.util.Map<ResourceKey<Level>, Double> nearest = new java.util.HashMap<>();
        for (Identifier id : subscribed) {
            PortalEndpoint source = worlds.endpoint(id).orElse(null), partner = worlds.partnerOf(id).orElse(null);
            // Only portals in the player's current dimension that have a known partner can map the
            // eye.
            if (source == null || partner == null || !source.dimension().equals(mc.level.dimension())) continue;
            PortalWorldRuntime.Context ctx = runtime.get(partner.dimension());
            // A partner in the player's own level needs no far-side eye, so it is skipped.
            if (ctx == null || ctx.level == mc.level) continue;
            // Every qualifying partner frame is gathered for animation, not only the nearest one.
            open.computeIfAbsent(partner.dimension(), k -> new java.util.ArrayList<>()).add(partner.frame());
            // The closest portal sets the mapped eye.
            double d = source.center().subtract(eye).lengthSquared();
            // For example, two portals into dimension D with squared distances 9 and 25: the one
            // at 9 wins, whatever order they were visited in.
            if (d < nearest.getOrDefault(partner.dimension(), Double.POSITIVE_INFINITY)) {
                nearest.put(partner.dimension(), d);
                // The eye is carried through the transform from the source frame to the partner
                // frame, which places it inside the far dimension.
                placements.put(partner.dimension(), PortalTransform.between(source.frame(), partner.frame()).mapPosition(eye).toMinecraft());
            }
        }
        // The placement rides the context: one dimension may fill several holes.
        for (ResourceKey<Level> dimension : java.util.List.copyOf(placements.keySet())) {
            PortalWorldRuntime.Context context = runtime.get(dimension);
            if (context != null) context.viewEye = placements.get(dimension);
        }
        // Dimensions that received no placement this tick have their view eye dropped from the
        // runtime.
        runtime.forgetViewEyesExcept(placements.keySet());
        // The runtime is asked to animate blocks near every gathered doorway frame of each
        // dimension.
        open.forEach((dimension, frames) -> runtime.animateNear(runtime.get(dimension), frames));
    }

    /**
     * The frame of a subscribed portal's partner that lies in {@code destination}, or null
     * when none does.
     */
    public static com.melnevex.portals.portal.PortalFrame farDoorwayInto(ResourceKey<Level> destination) {
        PortalClient client = instance;
        if (client == null || destination == null) return null;
        // Subscribed ids are sorted by string, so when several portals lead into the destination,
        // the one with the lowest id wins.
        for (Identifier id : client.subscribed) {
            com.melnevex.portals.portal.PortalEndpoint partner = client.worlds.partnerOf(id).orElse(null);
            if (partner != null && partner.dimension().equals(destination)) return partner.frame();
        }
        return null;
    }

    /**
     * Returns null before init, as instanceOrNull does.
     */
    public static PortalClient get() {
        return instance;
    }

    /**
     * Throws a NullPointerException if called before init.
     */
    public static PortalWorldRuntime runtime() {
        return instance.runtime;
    }

    public static PortalClientWorlds<RenderTarget> worlds() {
        return instance.worlds;
    }

    public static PortalClient instanceOrNull() {
        return instance;
    }

    public static java.util.Optional<ClientCrossingPredictor.Prediction> activePrediction() {
        // Also needs init to have run.
        return instance.predictor.activePrediction();
    }

    /** Current far-world subscription generation. */
    public static int currentSubscription() {
        // Returns -1 both before init and after a disconnect.
        return instance == null ? -1 : instance.subscription;
    }

    /** The live view state. */
    public static PortalRenderScope.ViewState currentView() {
        return PortalRenderScope.active();
    }

    /** One-line mirror-view diagnostic for the client. */
    public static String renderDiagnostics() {
        return PortalRenderDiagnostics.summary();
    }

    /**
     * The full diagnostic report: whether the sky mixin was woven, whether the pipelines
     * are registered, the renderer and view state, destinations, memory and sounds.
     */
    public static String diagnosticsReport() {
        if (instance == null) return "Portal client is not initialised.";
        PortalRenderScope.ViewState view = currentView();
        // Assembles a multi-line report; the destination lines begin with their own line breaks,
        // so they follow the seamless state directly.
        return "Sky fix mixin: " + (PortalRenderDiagnostics.skyMixinApplied() ? "woven" : "NOT WOVEN")
                + "\nPipelines: " + (PortalPipelines.isRegistered() ? "registered" : "NOT REGISTERED")
                + "\n" + instance.renderer.status()
                + "\nActive view: " + (view == null ? "none" : "id=" + view.viewId() + " " + view.dimension())
                + "\n" + PortalSeamless.describe() + destinationReport()
                + "\n" + PortalRenderDiagnostics.summary() + "\n" + PortalRenderMemory.report() + "\n" + soundReport();
    }

    /**
     * The far-sound relay's one-line health: how many sources are carried or waiting,
     * and, with an integrated server, how many the server relayed.
     */
    private static String soundReport() {
        String base = "Far sounds: " + com.melnevex.portals.client.sound.PortalSoundRouter.tracked() + " carried or waiting";
        // The relayed count is only added when an integrated server runs in the same process.
        if (net.minecraft.client.Minecraft.getInstance().getSingleplayerServer() != null) {
            return base + ", " + com.melnevex.portals.soundrelay.PortalSoundRelay.relayedCount() + " relayed by the server";
        }
        return base;
    }

    /**
     * Per open linked portal, probes the destination's origin block and the block below it,
     * and the same at the camera position mapped through the portal. Reports whether the
     * destination level is resident, whether the column is loaded, and what it holds.
     */
    private static String destinationReport() {
        StringBuilder out = new StringBuilder();
        for (PortalEndpoint source : instance.worlds.endpoints()) {
            // Closed or unlinked portals are not reported.
            if (!source.open() || !source.isLinked()) continue;
            PortalEndpoint destination = instance.worlds.partnerOf(source.id()).orElse(null);
            if (destination == null) continue;
            PortalWorldRuntime.Context context = instance.runtime.get(destination.dimension());
            // A destination dimension with no runtime context is reported as not resident, with no
            // probe.
            if (context == null) {
                out.append("\nDestination ").append(destination.id()).append(": not resident");
                continue;
            }
            // The frame origin is floored to the block that contains it.
            BlockPos at = BlockPos.containing(destination.frame().origin().toMinecraft());
            out.append("\nDestination ").append(destination.id()).append(" @").append(at.toShortString())
                    .append(terrainProbe(context, at.getX(), at.getY(), at.getZ()));
            // The camera mapped through the portal into the destination.
            Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
            // Without an initialised camera only the camera line is skipped; the loop goes on to
            // the next portal.
            if (camera == null || !camera.isInitialized()) continue;
            com.melnevex.portals.portal.Vec3d mapped = com.melnevex.portals.portal.PortalTransform.between(source.frame(), destination.frame())
                    .mapPosition(com.melnevex.portals.portal.Vec3d.of(camera.position()));
            // Floor, not a cast, so that negative coordinates round downward: -0.5 becomes -1, not
            // 0.
            int cx = (int) Math.floor(mapped.x()), cy = (int) Math.floor(mapped.y()), cz = (int) Math.floor(mapped.z());
            out.append("\n  camera @").append(cx).append(',').append(cy).append(',').append(cz)
                    .append(terrainProbe(context, cx, cy, cz));
        }
        return out.toString();
    }

    /** What one destination block resolves to: resident, and what it and the block below hold. */
    private static String terrainProbe(PortalWorldRuntime.Context context, int x, int y, int z) {
        BlockPos position = new BlockPos(x, y, z);
        // The shift turns block coordinates into chunk coordinates, so x = -1 gives -1 and x = 17
        // gives 1. The false argument asks for the chunk without loading it, so a missing column
        // shows up as absent.
        net.minecraft.world.level.chunk.ChunkAccess column = context.level.getChunkSource().getChunk(x >> 4, z >> 4, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, false);
        // The chunk count covers the whole destination level, not just this column.
        return " chunks=" + context.level.getChunkSource().getLoadedChunksCount()
                + " column=" + (column == null ? "absent" : "loaded")
                + " block=" + context.level.getBlockState(position).getBlock().getName().getString()
                + " below=" + context.level.getBlockState(position.below()).getBlock().getName().getString();
    }

    /**
     * Marks the sections around each changed opening dirty so they are rebuilt, then
     * notifies the portal mouths.
     */
    private static void remeshOpenings() {
        // Does nothing before init or when no opening is queued.
        if (instance == null || instance.openingsToRemesh.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        for (PortalEndpoint endpoint : instance.openingsToRemesh) {
            // Openings whose dimension is neither the player's level nor resident in the runtime
            // are skipped, but they are still cleared from the queue at the end.
            ClientLevel level = residentLevel(mc, endpoint.dimension());
            if (level == null) continue;
            // The bounds start at the opposite extremes, so the first corner sets both the minimum
            // and the maximum.
            int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
            int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
            for (com.melnevex.portals.portal.Vec3d corner : endpoint.frame().corners()) {
                int x = (int) Math.floor(corner.x()), y = (int) Math.floor(corner.y()), z = (int) Math.floor(corner.z());
                x0 = Math.min(x0, x);
                y0 = Math.min(y0, y);
                z0 = Math.min(z0, z);
                x1 = Math.max(x1, x);
                y1 = Math.max(y1, y);
                z1 = Math.max(z1, z);
            }
            // One block wider than the frame.
            int sectionX0 = SectionPos.blockToSectionCoord(x0 - 1), sectionY0 = SectionPos.blockToSectionCoord(y0 - 1), sectionZ0 = SectionPos.blockToSectionCoord(z0 - 1);
            int sectionX1 = SectionPos.blockToSectionCoord(x1 + 1), sectionY1 = SectionPos.blockToSectionCoord(y1 + 1), sectionZ1 = SectionPos.blockToSectionCoord(z1 + 1);
            for (int x = sectionX0; x <= sectionX1; x++) {
                for (int y = sectionY0; y <= sectionY1; y++) {
                    for (int z = sectionZ0; z <= sectionZ1; z++) {
                        // Each section in the padded box is marked dirty together with its
                        // neighbours, so nearby geometry is rebuilt as well.
                        level.setSectionDirtyWithNeighbors(x, y, z);
                    }
                }
            }
            // The portal mouths are told about this opening after its sections have been marked.
            PortalMouths.openingsChanged(endpoint);
        }
        // The queue is emptied only after every entry is processed. Entries may repeat, because a
        // link sync queues both old and new endpoints.
        instance.openingsToRemesh.clear();
    }

    /**
     * Hands chunk columns between the level being left and the level being entered:
     * the left level keeps or releases its columns, the entered level adopts its own.
     */
    private static void applyHandoff(SeamlessHandoffPayload p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel from = residentLevel(mc, p.from());
        // Only chunk sources of the portal cache type take part in handoffs; other levels are left
        // alone.
        if (from != null && from.getChunkSource() instanceof PortalChunkCache f) {
            // The leaving level hands off the kept columns with true, while the entering level
            // below uses false.
            f.handOff(p.kept(), true);
            // Each dropped key is a packed chunk position, unpacked and then released from the
            // vanilla side.
            for (long key : p.dropped()) f.releaseVanilla(net.minecraft.world.level.ChunkPos.unpack(key));
        }
        ClientLevel to = residentLevel(mc, p.to());
        if (to != null && to.getChunkSource() instanceof PortalChunkCache t) t.handOff(p.adopted(), false);
    }

    /** The player's level when it matches, otherwise the runtime's resident level for the dimension. */
    private static ClientLevel residentLevel(Minecraft mc, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        // The player's own level takes precedence over any runtime context for the same dimension.
        if (mc.level != null && mc.level.dimension().equals(dimension)) return mc.level;
        // Uses the instance without a null check; the callers have already checked it.
        PortalWorldRuntime.Context context = instance.runtime.get(dimension);
        return context == null ? null : context.level;
    }

    public static void prepareViews(DeltaTracker delta) {
        // The view pass is prepared only once the client exists.
        if (instance != null) instance.renderer.prepare(delta);
    }

    public static void compositeViews() {
        // Composites the prepared portal views into the main image.
        if (instance != null) instance.renderer.compositeMain();
    }

    /** Forwards the after-opaque-features stage to the view renderer. */
    public static void onOpaqueFeatures(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        if (instance != null) instance.renderer.onOpaqueFeatures(event);
    }

    private static void reloadListener(AddClientReloadListenersEvent event) {
        // The fixed id names this listener so that ordering against other listeners can be
        // declared.
        Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals", "world_resources");
        // On each resource reload the runtime reloads its world resources and the view renderer is
        // closed.
        event.addListener(id, (net.minecraft.server.packs.resources.ResourceManagerReloadListener) manager -> {
            if (instance != null) {
                instance.runtime.reload();
                instance.renderer.close();
            }
        });
        // Declares an ordering between this listener and the vanilla cloud renderer and level
        // extractor listeners.
        event.addDependency(VanillaClientListeners.CLOUD_RENDERER, id);
        event.addDependency(VanillaClientListeners.LEVEL_EXTRACTOR, id);
    }

    private static void registerPackets(RegisterClientPayloadHandlersEvent event) {
        // The catalog carries a generation, which is handed on together with the dimensions.
        event.register(DimensionCatalogSyncPayload.TYPE, (DimensionCatalogSyncPayload payload, IPayloadContext context) -> instance.worlds.applyCatalog(payload.generation(), payload.dimensions()));
        event.register(PortalLinkSyncPayload.TYPE, (PortalLinkSyncPayload payload, IPayloadContext context) -> {
            // Openings from before and after the update both need rebuilding.
            instance.openingsToRemesh.addAll(instance.worlds.endpoints());
            instance.worlds.applyLinks(payload.generation(), payload.endpoints());
            instance.openingsToRemesh.addAll(instance.worlds.endpoints());
            // The rebuild runs at once instead of waiting for the next tick.
            remeshOpenings();
        });
        event.register(RemoteDimensionDescriptorPayload.TYPE, (RemoteDimensionDescriptorPayload payload, IPayloadContext context) -> {
            // If the runtime rejects the descriptor, no ready reply is sent.
            if (!instance.runtime.describe(payload)) return;
            java.util.List<Identifier> ids = payload.dimensions().stream().map(d -> d.dimension().identifier()).toList();
            // Ids are sent in batches of 256. For example, 600 ids become three payloads covering
            // 0–256, 256–512 and 512–600.
            for (int i = 0; i < ids.size(); i += 256)
                ClientPacketDistributor.sendToServer(new DimensionReadyPayload(payload.generation(), ids.subList(i, Math.min(ids.size(), i + 256)), true), new CustomPacketPayload[0]);
        });
        // The assembler yields bytes only once a packet is complete, so partial fragments reach
        // the runtime as nothing.
        event.register(RemoteWorldPacketPayload.TYPE, (RemoteWorldPacketPayload payload, IPayloadContext context) -> instance.packets.accept(payload).ifPresent(bytes -> instance.runtime.accept(payload.dimension(), bytes)));
        event.register(RemoteWorldEnvironmentPayload.TYPE, (RemoteWorldEnvironmentPayload payload, IPayloadContext context) -> {
            // If no context can be obtained for the dimension, the environment update is dropped.
            PortalWorldRuntime.Context world = instance.runtime.obtain(payload.dimension());
            if (world == null) return;
            world.level.setTimeFromServer(payload.gameTime());
            world.level.setRainLevel(payload.rainLevel());
            world.level.setThunderLevel(payload.thunderLevel());
            // Drop the cached environment values so the new time and weather apply at once.
            world.level.environmentAttributes().invalidateTickCache();
            // Sky darkness is recomputed after time and weather are set, so it uses the new
            // values.
            instance.runtime.updateSkyDarkness(world);
            instance.runtime.touch(world);
        });
        event.register(RemoteWorldReadyPayload.TYPE, (RemoteWorldReadyPayload payload, IPayloadContext context) -> {
            // Stale revisions are dropped. With subscription 5, revision 4 is ignored, while 5 or
            // higher is accepted.
            if (payload.revision() < instance.subscription) return;
            PortalWorldRuntime.Context world = instance.runtime.obtain(payload.dimension());
            if (world == null) return;
            // destinationReady compares this stored revision with the current subscription.
            world.readyRevision = payload.revision();
            instance.worlds.markReady(payload.dimension().identifier());
            // The acknowledgement echoes the dimension and revision back to the server.
            ClientPacketDistributor.sendToServer(new RemoteWorldAckPayload(payload.dimension(), payload.revision()), new CustomPacketPayload[0]);
        });
        event.register(CrossingResultPayload.TYPE, (CrossingResultPayload payload, IPayloadContext context) -> {
            // The seamless path sees the result first; only when it does not claim the result does
            // the predictor receive it, along with the current tick.
            if (!PortalSeamless.onResult(payload.result())) instance.predictor.accept(payload.result(), instance.tick, instance.crossing);
        });
        event.register(PortalTravelBeginPayload.TYPE, (PortalTravelBeginPayload payload, IPayloadContext context) -> PortalTravel.begin(payload));
        event.register(SeamlessHandoffPayload.TYPE, (SeamlessHandoffPayload payload, IPayloadContext context) -> applyHandoff(payload));
    }

    /**
     * Callbacks that connect the predictor to this client's runtime, subscription, network and
     * player.
     */
    private final ClientCrossingPredictor.Callbacks crossing = new ClientCrossingPredictor.Callbacks() {
        @Override
        public boolean destinationReady(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> d) {
            var c = runtime.get(d);
            // A dimension with no context counts as revision -1; transferAllowed then decides
            // against the current subscription.
            int rev = c == null ? -1 : c.readyRevision;
            return PortalReadiness.transferAllowed(rev, subscription);
        }

        @Override
        public void send(com.melnevex.portals.net.CrossingRequestPayload p) {
            ClientPacketDistributor.sendToServer(p, new CustomPacketPayload[0]);
        }

        @Override
        public void preview(ClientCrossingPredictor.State state) {
            // Keeps the predicted state as the current preview.
            preview = state;
        }

        @Override
        public void cancel(ClientCrossingPredictor.State state) {
            // A cancelled prediction leaves no preview behind.
            preview = null;
        }

        @Override
        public void confirm(ClientCrossingPredictor.State s) {
            preview = null;
            LocalPlayer p = Minecraft.getInstance().player;
            // The confirmed state is applied only while the player is still in the state's
            // dimension.
            if (p == null || !p.level().dimension().equals(s.dimension())) return;
            p.setPos(s.position().toMinecraft());
            p.setDeltaMovement(s.velocity().toMinecraft());
            p.setYRot(s.yaw());
            p.setXRot(s.pitch());
            // Resets the previous position and rotation, so interpolation does not blend from
            // where the player was before the jump.
            p.setOldPosAndRot();
        }
    };

    public static void onClientTick(ClientTickEvent.Post event) {
        PortalClient client = instance;
        Minecraft mc = Minecraft.getInstance();
        // Nothing runs before init or without a level, a player and a connection.
        if (client == null || mc.level == null || mc.player == null || mc.getConnection() == null) return;
        // The lighting bridge resolves dimensions the same way residentLevel does: the player's
        // level first, then the runtime.
        com.melnevex.portals.lighting.PortalLightBridge.onClientTick(
                client.worlds.endpoints(),
                dimension -> {
                    if (mc.level != null && mc.level.dimension().equals(dimension)) return mc.level;
                    PortalWorldRuntime.Context context = client.runtime.get(dimension);
                    return context == null ? null : context.level;
                });
        // Openings still queued, for example ones whose level was not resident earlier, are
        // retried every tick.
        if (!client.openingsToRemesh.isEmpty()) remeshOpenings();
        client.tick++;
        client.runtime.tick();
        client.updateFarSides(mc);
        com.melnevex.portals.client.PortalInteraction.tick(mc);
        client.worlds.setCurrentDimension(mc.level.dimension());
        // The predictor runs after the current dimension is recorded, using the tick just
        // advanced.
        client.predictor.tick(client.tick, client.crossing);
        // The subscription work below runs only on every fifth tick.
        if (client.tick % 5 != 0) return;
        Vec3d eye = Vec3d.of(mc.player.getEyePosition());
        // Candidates are open, linked portals in the player's dimension. Up to eight are taken,
        // nearest first, and then sorted by id string so the list is stable for comparison.
        java.util.List<Identifier> visible = client.worlds.endpoints().stream()
                .filter(p -> p.dimension().equals(mc.level.dimension()) && p.open() && p.isLinked())
                // Portals within 32 blocks count even when they are off-screen.
                .filter(p -> p.center().subtract(eye).lengthSquared() < 32 * 32
                        || PortalViewEngine.visible(p.frame(), mc.gameRenderer.mainCamera()))
                .sorted(java.util.Comparator.comparingDouble(p -> p.center().subtract(eye).lengthSquared()))
                .limit(8).map(PortalEndpoint::id)
                .sorted(java.util.Comparator.comparing(Identifier::toString)).toList();
        // Portals that could be subscribed to right now, used to prune the linger map.
        java.util.Set<Identifier> available = new java.util.HashSet<>();
        for (PortalEndpoint p : client.worlds.endpoints()) if (p.dimension().equals(mc.level.dimension()) && p.open() && p.isLinked()) available.add(p.id());
        // Entries drop out when their time has passed or when their portal is no longer open,
        // linked and in this dimension.
        client.visibleUntil.entrySet().removeIf(e -> e.getValue() < client.tick || !available.contains(e.getKey()));
        // Portals seen now get a fresh expiry.
        for (Identifier id : visible) client.visibleUntil.put(id, client.tick + SUBSCRIPTION_LINGER_TICKS);
        // Visible portals come first, then lingering ones in order of latest expiry, up to eight
        // in total. For example, with 3 visible and 10 lingering, the top eight include the 3
        // visible, so 5 more are added.
        java.util.LinkedHashSet<Identifier> retained = new java.util.LinkedHashSet<>(visible);
        client.visibleUntil.entrySet().stream().sorted(java.util.Map.Entry.<Identifier, Long>comparingByValue().reversed())
                .map(java.util.Map.Entry::getKey).limit(8).forEach(id -> { if (retained.size() < 8) retained.add(id); });
        // Sorted by id again so an unchanged set compares equal to the previous list.
        visible = retained.stream().sorted(java.util.Comparator.comparing(Identifier::toString)).toList();
        // A periodic heartbeat is retransmitted inside the same generation; changed
        // visibility still advances it.
        if (!visible.equals(client.subscribed) || client.tick % 40 == 0 || client.subscription < 0) {
            // A heartbeat reuses the current generation; only a changed set, or the very first
            // send, advances it from -1 to 0 and beyond.
            if (!visible.equals(client.subscribed) || client.subscription < 0) client.subscription++;
            client.subscribed = visible;
            client.sequence++;
            ClientPacketDistributor.sendToServer(new PortalViewSubscribePayload(client.sequence, client.subscription, visible, 4), new CustomPacketPayload[0]);
        }
        // Stop after the first destination the runtime accepts for preparation.
        for (Identifier id : visible) {
            PortalEndpoint partner = client.worlds.partnerOf(id).orElse(null);
            // Destinations are tried in id order, and only an open partner can be prepared.
            if (partner != null && partner.open() && client.runtime.prepare(partner.dimension(), partner.frame())) break;
        }
    }

    public static void onClientDisconnect() {
        // Does nothing before init; afterwards the instance is kept and reset in place.
        if (instance == null) return;
        PortalClient client = instance;
        Minecraft mc = Minecraft.getInstance();
        // Lighting is cleared first, while the runtime contexts that the resolver reads are still
        // open.
        com.melnevex.portals.lighting.PortalLightBridge.clear(true,
                dimension -> {
                    if (mc.level != null && mc.level.dimension().equals(dimension)) return mc.level;
                    PortalWorldRuntime.Context context = client.runtime.get(dimension);
                    return context == null ? null : context.level;
                });
        // The renderer is closed before the runtime and the world cache it was built with.
        instance.renderer.close();
        instance.runtime.close();
        instance.worlds.clear();
        instance.packets.clear();
        instance.predictor.reset();
        PortalSeamless.reset();
        instance.openingsToRemesh.clear();
        instance.preview = null;
        instance.tick = 0;
        // Returning to -1 makes the first subscription of the next session advance to generation
        // 0.
        instance.subscription = -1;
        instance.sequence = -1;
        instance.subscribed = java.util.List.of();
        // Lingering portals from the old session do not carry over.
        instance.visibleUntil.clear();
        PortalInteraction.reset();
    }
}
