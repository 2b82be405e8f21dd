/*
 * Drives dynamic block light on the client. Each client tick rescans light sources around the
 * camera, and each render frame updates one LevelLightField per ClientLevel. That field is
 * uploaded to the GPU pipeline, or handed to RemeshFallback when a shader pack is active or the
 * pipeline is unhealthy. Fields are created lazily and closed on unload, logout, provider change,
 * rebuild, or after going unused. A stack of level renderers lets the terrain hooks find the field
 * of the level being drawn. Light leaving the main level's openings is forwarded to other levels
 * through the portal mouth provider.
 */
package com.melnevex.core.client.light;

import com.melnevex.core.MelneVexCore;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLConstructModEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.pipeline.RegisterPipelineModifiersEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapsUpdatedEvent;

import org.jspecify.annotations.Nullable;

@EventBusSubscriber(modid = "melnevex_core", value = Dist.CLIENT)
public final class DynamicLights {
    /**
     * Keyed by level identity, one field per level. Entries are added by field() and removed and
     * closed by levelUnloaded, rebuild, sweep and closeAll.
     */
    private static final Reference2ObjectOpenHashMap<ClientLevel, LevelLightField> FIELDS =
            new Reference2ObjectOpenHashMap<>();
    /**
     * Scanned only around the main level and passed only to the main level's update. Other levels
     * are updated with null sources, so they carry only light injected through portals.
     */
    private static final LightSources SOURCES = new LightSources();
    /**
     * push and poll both work at the head, so peek returns the innermost renderer when one level
     * is drawn inside another.
     */
    private static final ArrayDeque<LevelRenderer> DRAWING = new ArrayDeque<>();
    /**
     * Passed to inject to clear a level's injection. inject stores only non-empty maps, so this
     * one is never kept and stays empty.
     */
    private static final Long2IntOpenHashMap NOTHING = new Long2IntOpenHashMap();
    /**
     * The sweep runs every 256 frames and needs more than 600 unused frames. A field is therefore
     * closed between 601 and 856 frames after its last use.
     */
    private static final int KEEP_FRAMES = 600;

    /**
     * Readers copy this into a local first, so a single call works with one provider throughout.
     */
    private static @Nullable PortalMouthProvider portals;
    /**
     * Incremented at the start of every render frame, even while disabled. LevelLightField
     * compares it to update at most once per frame and records it as usedFrame.
     */
    private static long frame;
    /**
     * Kept so that levels updated later in beginLevel use the same interpolation as the main
     * level.
     */
    private static float partialTick;
    /**
     * Nothing here resets it, so the full-volume warning is logged at most once.
     */
    private static boolean warnedFull;

    private DynamicLights() {
    }

    // ---------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------

    @SubscribeEvent
    static void construct(final FMLConstructModEvent event) {
        event.enqueueWork(() -> {
            final ModContainer container = event.getContainer();
            // Registers the client config file and offers the generic configuration screen for it.
            container.registerConfig(ModConfig.Type.CLIENT, DynamicLightConfig.SPEC,
                    "melnevex_core-dynamic_lights.toml");
            container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        });
    }

    @SubscribeEvent
    static void registerModifier(final RegisterPipelineModifiersEvent event) {
        DynamicLightPipeline.registerModifier(event);
    }

    @SubscribeEvent
    static void registerPipelines(final RegisterRenderPipelinesEvent event) {
        DynamicLightPipeline.registerPipelines(event);
    }

    @SubscribeEvent
    static void addPacks(final AddPackFindersEvent event) {
        // Adds the mod's built-in client resource pack from resourcepacks/dynamic_lights, placed
        // at the top of the pack order.
        event.addPackFinders(
                Identifier.fromNamespaceAndPath("melnevex_core", "resourcepacks/dynamic_lights"),
                PackType.CLIENT_RESOURCES,
                Component.translatableWithFallback("pack.melnevex_core.dynamic_lights", "Hard Hoof dynamic lights"),
                PackSource.BUILT_IN, true, Pack.Position.TOP);
    }

    @SubscribeEvent
    static void tick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // Clearing sources while there is no level or the feature is off means a re-enable starts
        // from a fresh scan, not stale entries.
        if (mc.level == null || !DynamicLightConfig.enabled()) {
            SOURCES.clear();
            return;
        }
        final Vec3 camera = mc.gameRenderer.mainCamera().position();
        // Render distance in chunks times 16 blocks plus a 32-block margin. For example, 12 chunks
        // gives 192 + 32 = 224 blocks.
        final double radius = mc.options.getEffectiveRenderDistance() * 16.0 + 32.0;
        SOURCES.scan(mc.level, camera, radius);
    }

    // ---------------------------------------------------------------------
    // Per-frame driving
    // ---------------------------------------------------------------------

    @SubscribeEvent
    static void frame(final RenderFrameEvent.Pre event) {
        frame++;
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        // Turning off closes every field and freeing its GPU copy. Marking the fallback dirty lets
        // baked light be redrawn without dynamic values.
        if (level == null || !DynamicLightConfig.enabled()) {
            if (!FIELDS.isEmpty()) {
                closeAll();
            }
            RemeshFallback.stop();
            RemeshFallback.markDirty();
            return;
        }
        // The fraction between game ticks, used by the source scan to place moving sources for
        // this frame.
        partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // With a shader pack or an unhealthy pipeline, the volume is only baked from and
        // the block light comes back through the remesher.
        final boolean bake = IrisCompat.shaderPackInUse() || !DynamicLightPipeline.healthy();
        final LevelLightField field = field(level);
        // Uploads only when not baking; otherwise the GPU copy is marked stale. The call returns
        // at once if the field was already updated this frame.
        field.update(frame, SOURCES, partialTick, !bake);

        if (bake) {
            // When baking, the fallback is started with this field and then given its current
            // result. The dirty mark below is set on both paths.
            RemeshFallback.start(field);
            RemeshFallback.publish(field);
        } else {
            RemeshFallback.stop();
        }
        RemeshFallback.markDirty();

        // One in 256 frames.
        if ((frame & 0xFFL) == 0L) {
            // The sweep never closes the main level's field.
            sweep(level);
        }
    }

    @SubscribeEvent
    static void resourcesReloaded(final ClientResourceLoadFinishedEvent event) {
        DynamicLightPipeline.resourcesReloaded();
    }

    @SubscribeEvent
    static void dataMapsUpdated(final DataMapsUpdatedEvent event) {
        // Data maps changed, so whatever LightSources cached from them is dropped.
        LightSources.clearCache();
    }

    @SubscribeEvent
    static void levelUnloaded(final LevelEvent.Unload event) {
        // Only client levels ever have fields. Closing releases the GPU copy and clears the volume
        // and bricks.
        if (event.getLevel() instanceof ClientLevel level) {
            final LevelLightField field = FIELDS.remove(level);
            if (field != null) {
                field.close();
            }
        }
    }

    @SubscribeEvent
    static void loggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        closeAll();
        SOURCES.clear();
        RemeshFallback.reset();
    }

    // ---------------------------------------------------------------------
    // Fields and portals
    // ---------------------------------------------------------------------

    public static void setPortalMouthProvider(final @Nullable PortalMouthProvider provider) {
        portals = provider;
        // Other levels' fields and their portal injections depend on the provider, so all are
        // dropped. They are recreated lazily from the next frame.
        closeAll();
    }

    /**
     * Called when the openings of a section change.
     */
    public static void openingsChanged(final ClientLevel level, final int sectionX, final int sectionY,
            final int sectionZ) {
        final LevelLightField field = FIELDS.get(level);
        if (field != null) {
            // A level without a field needs no notice, because a new field is built from the level
            // as it stands.
            field.volume.sectionChanged(sectionX, sectionY, sectionZ);
        }
    }

    public static void rebuild(final ClientLevel level) {
        // Dropping the field makes the next frame's field() call build a fresh one for this level.
        final LevelLightField field = FIELDS.remove(level);
        if (field != null) {
            field.close();
        }
    }

    static @Nullable PortalMouthProvider portalMouths() {
        return portals;
    }

    /**
     * Creates on first use. portalExits also calls this, so a portal destination gets a field even
     * before it is drawn.
     */
    private static LevelLightField field(final ClientLevel level) {
        LevelLightField field = FIELDS.get(level);
        if (field == null) {
            field = new LevelLightField(level);
            FIELDS.put(level, field);
        }
        return field;
    }

    private static void closeAll() {
        for (final LevelLightField field : FIELDS.values()) {
            field.close();
        }
        FIELDS.clear();
    }

    /**
     * Closes the fields of levels that have not been used for {@link #KEEP_FRAMES} frames.
     * Never the main level, never one that is still fed from a portal. The keys are
     * collected first so the map is not changed while iterating.
     */
    private static void sweep(final ClientLevel main) {
        List<ClientLevel> gone = new ArrayList<>();
        for (final LevelLightField field : FIELDS.values()) {
            // For example, a sweep at frame 1024 closes a field last used at frame 400, since 624
            // > 600.
            if (field.level != main && !field.fedByPortals() && frame - field.usedFrame > KEEP_FRAMES) {
                gone.add(field.level);
            }
        }
        for (final ClientLevel level : gone) {
            // remove cannot return null here, because the keys were just collected from this map.
            FIELDS.remove(level).close();
        }
    }

    static void warnFull() {
        if (warnedFull) {
            return;
        }
        warnedFull = true;
        MelneVexCore.LOGGER.warn("Dynamic lights: more than {} lit sections in one level; the rest stay dark",
                2048);
    }

    /**
     * Hands the light leaving the main level's openings to the levels on the other side
     * of each portal mouth.
     */
    static void portalExits(final LevelLightField from) {
        final PortalMouthProvider p = portals;
        // Only the main level's exits are forwarded. Light injected into another level is not
        // passed on again, so it crosses one portal only.
        if (p == null || from.level != Minecraft.getInstance().level) {
            return;
        }
        final Map<ClientLevel, Long2IntOpenHashMap> arriving = new IdentityHashMap<>();
        for (final Long2IntMap.Entry e : from.volume.exits().long2IntEntrySet()) {
            // Light drops by one as it leaves through an opening. For example, an exit value of 14
            // arrives as 13, while 1 becomes 0 and is skipped.
            final int atExit = e.getIntValue() - 1;
            if (atExit <= 0) {
                continue;
            }
            // An opening with no mouth on the other side contributes nothing.
            final PortalMouthProvider.Mouth mouth = p.destination(from.level, e.getLongKey());
            if (mouth == null) {
                continue;
            }
            final Long2IntOpenHashMap cells = arriving.computeIfAbsent(mouth.level(), k -> new Long2IntOpenHashMap());
            // The same cell can be the mouth of two openings; keep the brighter.
            if (cells.get(mouth.cell()) < atExit) {
                cells.put(mouth.cell(), atExit);
            }
        }
        // Levels no longer reached from here lose what this level injected into them.
        for (final LevelLightField field : FIELDS.values()) {
            if (!arriving.containsKey(field.level)) {
                field.inject(from.level, NOTHING);
            }
        }
        for (final Map.Entry<ClientLevel, Long2IntOpenHashMap> e : arriving.entrySet()) {
            // inject marks the field changed only when the map differs from what it already holds.
            field(e.getKey()).inject(from.level, e.getValue());
        }
    }

    // ---------------------------------------------------------------------
    // Injections from the terrain hooks
    // ---------------------------------------------------------------------

    /**
     * Marks the start of drawing a level with {@code levelRenderer}.
     */
    public static void beginLevel(final LevelRenderer levelRenderer) {
        // The push comes before any early return, so each endLevel poll stays matched with this
        // call.
        DRAWING.push(levelRenderer);
        final PortalMouthProvider p = portals;
        // The main renderer is skipped because frame() already updated the main level. No fields
        // means nothing is lit.
        if (p == null || levelRenderer == Minecraft.getInstance().levelRenderer || FIELDS.isEmpty()) {
            return;
        }
        final @Nullable ClientLevel level = p.levelFor(levelRenderer);
        // Only levels that already have a field are updated here; drawing never creates one.
        final LevelLightField field = level == null ? null : FIELDS.get(level);
        if (field != null) {
            // A level drawn by another renderer is brought up to date as it is drawn.
            field.update(frame, null, partialTick, !RemeshFallback.active());
        }
    }

    public static void endLevel() {
        // poll on an empty deque returns null instead of throwing.
        DRAWING.poll();
    }

    /**
     * Starts the dynamic light for one batch of opaque geometry.
     */
    public static boolean beginTerrain(final RenderPass pass) {
        return DynamicLightPipeline.begin(pass);
    }

    public static void endTerrain() {
        DynamicLightPipeline.end();
    }

    /**
     * The light volume of the level whose terrain is being drawn.
     */
    static @Nullable LevelLightField fieldForTerrain() {
        // The innermost renderer being drawn; null outside any beginLevel/endLevel pair.
        final LevelRenderer levelRenderer = DRAWING.peek();
        if (levelRenderer == null || FIELDS.isEmpty()) {
            return null;
        }
        final Minecraft mc = Minecraft.getInstance();
        final PortalMouthProvider p = portals;
        // The main renderer maps to the current level; any other renderer needs the provider to
        // name its level.
        final @Nullable ClientLevel level = levelRenderer == mc.levelRenderer
                ? mc.level
                : p == null ? null : p.levelFor(levelRenderer);
        return level == null ? null : FIELDS.get(level);
    }

    // ---------------------------------------------------------------------
    // Injection points
    // ---------------------------------------------------------------------

    /**
     * The packed light with its block part raised to the dynamic level where that is brighter.
     */
    public static int withDynamicLight(final Level level, final int x, final int y, final int z, final int packed) {
        // Cheap checks first. Calls off the render thread, for non-client levels, or with no
        // fields return packed unchanged.
        if (FIELDS.isEmpty() || !(level instanceof ClientLevel client)
                || !RenderSystem.isOnRenderThread()) {
            return packed;
        }
        final LevelLightField field = FIELDS.get(client);
        if (field == null) {
            return packed;
        }
        final int dynamic = field.level(x, y, z);
        // Only the block part can rise, and sky light is kept. For example, block 7 with dynamic
        // 12 becomes 12, while dynamic 5 leaves packed as it was.
        return dynamic > LightCoordsUtil.block(packed) ? LightCoordsUtil.withBlock(packed, dynamic) : packed;
    }

    public static void blockChanged(final ClientLevel level, final BlockPos pos, final BlockState state) {
        if (FIELDS.isEmpty()) {
            return;
        }
        final LevelLightField field = FIELDS.get(level);
        if (field != null) {
            // The medium and shape are worked out from the state inside the field.
            field.blockChanged(pos.getX(), pos.getY(), pos.getZ(), state);
        }
    }

    public static void columnChanged(final ClientLevel level, final int chunkX, final int chunkZ) {
        if (FIELDS.isEmpty()) {
            return;
        }
        final LevelLightField field = FIELDS.get(level);
        if (field != null) {
            field.columnChanged(chunkX, chunkZ);
        }
    }

    public static int bakedBlockLight(final ClientLevel level, final BlockPos pos, final int value) {
        // The baked value comes from RemeshFallback, which is started while a shader pack is in
        // use or the pipeline is unhealthy.
        return RemeshFallback.blockLight(level, pos, value);
    }
}
