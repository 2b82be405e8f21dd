package com.melnevex.portals.dim.planet;

import com.melnevex.core.world.WorldMaker;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalFrames;
import com.melnevex.portals.portal.PortalRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Planets as worlds: makes planet dimensions at run time (recorded in the dimension catalog so
 * they come back after a restart), describes them, and opens doorways into them. Installed as
 * core's {@link WorldMaker}, which is how other mods (the tech gateway) reach it.
 */
public final class PlanetWorlds implements WorldMaker {

    /** The "Planet" world type on the create-world screen. */
    public static final ResourceKey<WorldPreset> WORLD_TYPE = ResourceKey.create(Registries.WORLD_PRESET,
            Identifier.fromNamespaceAndPath("melnevex_portals", "planet"));

    private static final String NAMESPACE = "melnevex_portals";

    /** The dimension type of tall planets (data/melnevex_portals/dimension_type/tall.json): y -1536 to 1535. */
    public static final ResourceKey<DimensionType> TALL_TYPE = ResourceKey.create(Registries.DIMENSION_TYPE,
            Identifier.fromNamespaceAndPath(NAMESPACE, "tall"));

    /**
     * The generator each loaded level is bound to, looked up once; dropped by
     * {@link #releaseBounds} when the level unloads, so a rebuilt level of the same key is read
     * afresh.
     */
    private static final Map<ResourceKey<Level>, Optional<PlanetChunkGenerator>> BOUND = new ConcurrentHashMap<>();

    /** The planet generator of a level, or empty when the level is no planet. */
    public static Optional<PlanetChunkGenerator> generator(ServerLevel level) {
        // Keyed by dimension. A level rebuilt under the same key keeps the old generator unless
        // releaseBounds ran first.
        return BOUND.computeIfAbsent(level.dimension(), key ->
                level.getChunkSource().getGenerator() instanceof PlanetChunkGenerator planet
                        ? Optional.of(planet) : Optional.empty());
    }

    /** Forgets what {@link #generator} bound to this level. */
    public static void releaseBounds(ServerLevel level) {
        BOUND.remove(level.dimension());
    }

    /**
     * The terrain seed of a planet: its own seed when one was chosen, else one derived from the
     * world seed, so a planet with seed 0 differs from world to world. Never 0.
     */
    public static long terrainSeed(long worldSeed, long planetSeed) {
        // A nonzero planet seed is used as it is. Only 0 means "derive from the world seed".
        if (planetSeed != 0L) {
            return planetSeed;
        }
        long mixed = PeriodicNoise.mix(worldSeed ^ 0x706c616e6574L);
        // 0 is turned into 1 because callers store the result through withSeed, where 0 would
        // again mean "take the world seed".
        return mixed == 0L ? 1L : mixed;
    }

    /**
     * Makes a planet dimension named {@code name} (made unique with an ordinal suffix) and records
     * it in the catalog. Server thread only.
     */
    public static Optional<ServerLevel> create(MinecraftServer server, String name, PlanetSettings settings) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // The ordinal suffix keeps ids apart when names clean to the same path, e.g. "Red Moon"
        // and "red-moon" both give "red_moon".
        int ordinal = data.catalog().allocateOrdinal();
        Identifier id = Identifier.fromNamespaceAndPath(NAMESPACE, clean(name) + "_" + ordinal);
        // Tall settings need the deep dimension type; all others get the default type.
        DimensionDefinition definition = new DimensionDefinition(id, settings.isTall() ? TALL_TYPE : PortalCommands.DEFAULT_TYPE,
                GeneratorSpec.planet(settings), ordinal);
        return PortalCommandHooks.manager().createAndRecord(server, definition);
    }

    @Override
    public Result<World> create(MinecraftServer server, Request request) {
        Optional<PlanetSettings> settings = settings(request);
        if (settings.isEmpty()) {
            return Result.fail("unknown terrain " + request.terrain() + " or climate " + request.climate()
                    + ", or size " + request.size() + " out of 1.." + PlanetSettings.MAX_SIZE);
        }
        if (clean(request.name()).isEmpty()) {
            return Result.fail("a world needs a name");
        }
        Optional<ServerLevel> level = create(server, request.name(), settings.get());
        if (level.isEmpty()) {
            return Result.fail("the world could not be made; see the server log");
        }
        // The description is read back from the catalog, so a world that was made but not recorded
        // still fails.
        return describe(server, level.get().dimension().identifier())
                .map(Result::ok)
                .orElseGet(() -> Result.fail("the world was made but is not in the catalog"));
    }

    @Override
    public Result<int[]> preview(MinecraftServer server, Request request, int size) {
        Optional<PlanetSettings> settings = settings(request);
        if (settings.isEmpty()) {
            return Result.fail("unknown terrain " + request.terrain() + " or climate " + request.climate());
        }
        // Same seed rule as describe, so the preview shows the map of an unloaded world with the
        // same settings.
        long worldSeed = server.getWorldGenSettings().options().seed();
        PlanetSettings s = settings.get();
        PlanetModel model = new PlanetModel(s.withSeed(terrainSeed(worldSeed, s.seed())));
        // A size below 1 is raised to 1.
        return Result.ok(PlanetMap.render(model, Math.max(1, size)).colors());
    }

    @Override
    public Optional<World> describe(MinecraftServer server, Identifier id) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        return data.catalog().get(id).flatMap(definition -> describe(server, definition));
    }

    @Override
    public List<World> worlds(MinecraftServer server) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        List<World> out = new ArrayList<>();
        for (DimensionDefinition definition : data.catalog().byCreationOrder()) {
            describe(server, definition).ifPresent(out::add);
        }
        return out;
    }

    @Override
    public Result<Doorway> openDoorway(ServerLevel level, BlockPos center, Direction facing, int size, int swing,
                                       Identifier world, @Nullable BlockState sign) {
        MinecraftServer server = level.getServer();
        // Every check below, including frame building, runs before anything is recorded. A failure
        // leaves the registry and the far world unchanged.
        if (!facing.getAxis().isHorizontal()) {
            return Result.fail("a doorway must face sideways");
        }
        Optional<World> target = describe(server, world);
        if (target.isEmpty()) {
            return Result.fail(world + " is not a known world");
        }
        Optional<ServerLevel> far = PortalCommandHooks.manager().ensureLoaded(server, world);
        if (far.isEmpty()) {
            return Result.fail(world + " could not be loaded");
        }
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        PortalFrame nearFrame;
        PortalFrame farFrame;
        try {
            nearFrame = PortalFrames.uprightAt(center, facing, size, swing);
            // The far frame is centred on the arrival point and faces the same way as the near
            // one.
            farFrame = PortalFrames.uprightAt(target.get().arrival(), facing, size, swing);
        } catch (IllegalArgumentException bad) {
            return Result.fail(bad.getMessage());
        }
        PortalEndpoint[] pair = linkPair(data, level.dimension(), nearFrame, far.get().dimension(), farFrame);
        PortalEndpoint near = pair[0];
        PortalEndpoint there = pair[1];
        if (sign != null) {
            // The far side is marked beside its doorway, so the way back can be found.
            far.get().setBlockAndUpdate(target.get().arrival().relative(facing.getClockWise(), (size + 1) / 2 + 1), sign);
        }
        // Players are told only after both portals are recorded.
        PortalCommandHooks.syncToEveryone(server);
        return Result.ok(new Doorway(near.id(), there.id(), world));
    }

    @Override
    public void closeDoorway(MinecraftServer server, Identifier name) {
        removePair(server, name);
    }

    /**
     * Records two new linked portals, {@code nearFrame} in {@code here} and {@code farFrame} in
     * {@code there}, and marks the data changed. Returns {near, far}.
     */
    public static PortalEndpoint[] linkPair(PortalWorldData data, ResourceKey<Level> here, PortalFrame nearFrame,
                                            ResourceKey<Level> there, PortalFrame farFrame) {
        // Both ids are allocated and both portals stored before they are linked. Nothing is sent
        // to players here; callers do that.
        PortalRegistry portals = data.portals();
        PortalEndpoint near = new PortalEndpoint(portals.allocateId(), here, nearFrame, Optional.empty(), true);
        PortalEndpoint far = new PortalEndpoint(portals.allocateId(), there, farFrame, Optional.empty(), true);
        portals.put(near);
        portals.put(far);
        portals.link(near.id(), far.id());
        // Marks the saved data changed so the new pair is written.
        data.touch();
        return new PortalEndpoint[] {near, far};
    }

    /**
     * Removes portal {@code name} and its partner, then tells every player. Empty when
     * {@code name} is no portal (nothing changes); else the partner removed with it, if it had one.
     */
    public static Optional<Optional<PortalEndpoint>> removePair(MinecraftServer server, Identifier name) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        PortalRegistry portals = data.portals();
        // The partner is read first, while name is still in the registry.
        Optional<PortalEndpoint> partner = portals.partnerOf(name);
        if (portals.remove(name).isEmpty()) {
            return Optional.empty();
        }
        partner.ifPresent(far -> portals.remove(far.id()));
        data.touch();
        PortalCommandHooks.syncToEveryone(server);
        // Outer empty: there was no such portal. Inner empty: the portal was removed and had no
        // partner.
        return Optional.of(partner);
    }

    @Override
    public List<String> terrains() {
        return Arrays.stream(PlanetSettings.Terrain.values()).map(PlanetSettings.Terrain::id).toList();
    }

    @Override
    public List<String> climates() {
        return Arrays.stream(PlanetSettings.Climate.values()).map(PlanetSettings.Climate::id).toList();
    }

    /** The settings a request names, or empty when its terrain, climate or size is not valid. */
    public static Optional<PlanetSettings> settings(Request request) {
        // Matching ignores case here, unlike the codecs, which need the exact lowercase id.
        Optional<PlanetSettings.Terrain> terrain = Arrays.stream(PlanetSettings.Terrain.values())
                .filter(t -> t.id().equalsIgnoreCase(request.terrain())).findFirst();
        Optional<PlanetSettings.Climate> climate = Arrays.stream(PlanetSettings.Climate.values())
                .filter(c -> c.id().equalsIgnoreCase(request.climate())).findFirst();
        // Size is checked here so a bad size gives empty instead of the constructor's exception.
        // The tile is square, with rivers and caves on, at the current generation.
        if (terrain.isEmpty() || climate.isEmpty() || request.size() < 1 || request.size() > PlanetSettings.MAX_SIZE) {
            return Optional.empty();
        }
        return Optional.of(new PlanetSettings(request.seed(), request.size(), request.size(), terrain.get(),
                climate.get(), request.ocean(), true, true));
    }

    private static Optional<World> describe(MinecraftServer server, DimensionDefinition definition) {
        // Catalog entries that are not planets are skipped.
        Optional<PlanetSettings> planet = definition.generator().planet();
        if (planet.isEmpty()) {
            return Optional.empty();
        }
        PlanetSettings settings = planet.get();
        ServerLevel level = server.getLevel(RuntimeDimensionManager.levelKey(definition.id()));
        // A loaded level's own model is used. Otherwise a model is built with the same seed rule,
        // so the arrival point agrees either way. Calling generator here also caches the level in
        // BOUND.
        PlanetModel model = level != null && generator(level).isPresent()
                ? generator(level).get().model()
                : new PlanetModel(settings.withSeed(terrainSeed(server.getWorldGenSettings().options().seed(), settings.seed())));
        int[] arrival = model.arrival();
        // Only sizeX is reported; request-made planets are square.
        return Optional.of(new World(definition.id(), settings.sizeX(), settings.terrain().id(), settings.climate().id(),
                settings.ocean(), new BlockPos(arrival[0], arrival[1], arrival[2])));
    }

    /** A name fit for an identifier path: lowercase letters, digits and underscores. */
    private static String clean(String name) {
        // Null gives "". Anything but a-z, 0-9 and underscore becomes an underscore, including
        // non-ASCII letters: "Red Moon!" becomes "red_moon_".
        return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }
}
