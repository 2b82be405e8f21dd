/*
 * Registers two game tests and runs them. The first checks that glowstone light in one runtime
 * void dimension comes out of a linked portal's mouths in another, read through LightAccess, and
 * goes dark again. The second checks that block light crosses the seam of a four-chunk wrapped
 * planet. Both registration handlers walk the same CASES map, so a test and its function share one
 * name. Each test builds its worlds, waits on assertions, removes the light source, waits for
 * darkness, then deletes what it made.
 */
package com.melnevex.portals.lighting;

import com.melnevex.core.light.LightAccess;
import com.melnevex.core.world.WorldMaker;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Proves that light comes through a portal, with LightAccess standing in for the
 * renderer, and that block light crosses a wrapped planet's seam.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class PortalLightGameTests {
    /**
     * Namespace for the test, function and environment ids; the worlds and portals the tests
     * create use the mod's own namespace instead.
     */
    private static final String NAMESPACE = "melnevex_portals_light";
    private static final Identifier ENVIRONMENT = Identifier.fromNamespaceAndPath(NAMESPACE, "server");
    /**
     * The tests build inside dimensions they create at runtime, not inside this structure.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /**
     * maxTicks becomes the TestData tick limit; a sequence that has not succeeded by then fails.
     */
    private record Case(Consumer<GameTestHelper> function, int maxTicks) {}

    /**
     * Both registration handlers iterate this map and derive ids from its keys, so a function and
     * its test always match. Insertion order sets registration order.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        // The seam case gets twice the tick budget of the portal case.
        CASES.put("portal_light_through_light_access", new Case(PortalLightGameTests::portalLight, 600));
        CASES.put("planet_light_crosses_the_seam", new Case(PortalLightGameTests::planetSeam, 1200));
    }

    private PortalLightGameTests() {
    }

    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        // Both handlers skip on the same check, so no test is registered without its function.
        if (PlanetBench.enabled()) {
            return;
        }
        // Each function is registered under functionId(name), the same key registerTests wraps in
        // a ResourceKey.
        event.register(Registries.TEST_FUNCTION, helper -> CASES.forEach(
                (name, test) -> helper.register(functionId(name), test.function())));
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled()) {
            return;
        }
        // An AllOf over an empty list gives the tests an environment that adds no setup of its
        // own.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                ENVIRONMENT, new TestEnvironmentDefinition.AllOf(List.of()));
        // TestData: the shared environment, the empty structure, the case's tick limit, zero setup
        // ticks, required, and no rotation.
        CASES.forEach((name, test) -> event.registerTest(
                Identifier.fromNamespaceAndPath(NAMESPACE, name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, functionId(name)),
                        new TestData<Holder<TestEnvironmentDefinition<?>>>(
                                environment, EMPTY_STRUCTURE, test.maxTicks(), 0, true, Rotation.NONE))));
    }

    private static void portalLight(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // A local manager whose created worlds are listed in `worlds` so the last step can delete
        // exactly those.
        RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
        List<Identifier> worlds = new ArrayList<>();
        ServerLevel source = voidWorld(helper, dimensions, "light_source", worlds);
        ServerLevel destination = voidWorld(helper, dimensions, "light_destination", worlds);
        // The source room (x 6..11, z 7..14) sits in chunk (0,0). The destination floor reaches
        // z=16, which is in chunk (0,1), so that chunk is forced as well.
        source.setChunkForced(0, 0, true);
        destination.setChunkForced(0, 0, true);
        destination.setChunkForced(0, 1, true);

        // Both frames are 2 wide along x and 3 tall along y from (8,80,8). These match the six
        // mouth cells at x 8..9, y 80..82 used below, which sit one block off the frame plane at
        // z=9.
        PortalFrame sourceFrame = PortalFrame.of(Vec3d.of(8, 80, 8), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3);
        PortalFrame destinationFrame = PortalFrame.of(Vec3d.of(8, 80, 8), Vec3d.of(1, 0, 0), Vec3d.of(0, 1, 0), 2, 3);

        // A sealed stone room around the source portal, so only the glowstone lights it;
        // the destination gets just a floor.
        for (int x = 6; x <= 11; x++) {
            for (int y = 78; y <= 84; y++) {
                for (int z = 7; z <= 14; z++) {
                    // Only the box's shell is stone. The interior (x 7..10, y 79..83, z 8..13) is
                    // cleared to air and holds both the frame and the glowstone.
                    boolean wall = x == 6 || x == 11 || y == 78 || y == 84 || z == 7 || z == 14;
                    source.setBlockAndUpdate(new BlockPos(x, y, z),
                            wall ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
            }
        }
        BlockPos glowstone = new BlockPos(8, 81, 11);
        source.setBlockAndUpdate(glowstone, Blocks.GLOWSTONE.defaultBlockState());

        // A stone floor at y=79, just under the destination frame's bottom row at y=80.
        for (int x = 4; x <= 13; x++) {
            for (int z = 6; z <= 16; z++) {
                destination.setBlockAndUpdate(new BlockPos(x, 79, z), Blocks.STONE.defaultBlockState());
            }
        }

        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        PortalRegistry portals = data.portals();
        Identifier sourceId = portalId("source");
        Identifier destinationId = portalId("destination");
        // Each endpoint names the other as its partner, so the pair forms one link in both
        // directions.
        portals.put(new PortalEndpoint(sourceId, source.dimension(), sourceFrame,
                Optional.of(destinationId), true));
        portals.put(new PortalEndpoint(destinationId, destination.dimension(), destinationFrame,
                Optional.of(sourceId), true));
        data.touch();

        LightAccess light = LightAccess.of(destination);
        List<BlockPos> mouths = new ArrayList<>();
        for (int x = 8; x <= 9; x++) {
            for (int y = 80; y <= 82; y++) {
                mouths.add(new BlockPos(x, y, 9));
            }
        }

        // Each thenWaitUntil step reruns its assertions every tick until they pass or the tick
        // limit runs out.
        helper.startSequence()
                .thenWaitUntil(() -> {
                    int lit = 0;
                    for (BlockPos mouth : mouths) {
                        // Portal light is looked up by the packed BlockPos long.
                        if (light.externalSource(mouth.asLong()) > 0) {
                            lit++;
                        }
                    }
                    // The failure message includes the bridge's links and its table for the
                    // destination dimension, to show where the light stopped.
                    helper.assertTrue(lit == mouths.size(),
                            "the glowstone's light reached " + lit + " of " + mouths.size()
                                    + " destination mouths (bridge: " + PortalLightBridge.serverLinks()
                                    + ", table for the destination "
                                    + PortalLightBridge.serverTable().get(destination.dimension()) + ")");
                    // Block light in front of each mouth must match the portal light spread over air.
                    for (BlockPos mouth : mouths) {
                        // Checks the mouth cell itself and the two cells beyond it in +z, away
                        // from the frame.
                        for (int ahead = 0; ahead <= 2; ahead++) {
                            BlockPos at = mouth.offset(0, 0, ahead);
                            // For example, if every mouth reports 12, a cell two blocks in +z from
                            // a mouth is closest to that mouth, so expected is 12 - 2 = 10.
                            int expected = throughAir(light, mouths, at);
                            int actual = light.blockLight(at);
                            helper.assertTrue(actual == expected,
                                    "block light at " + at.toShortString() + " is " + actual
                                            + ", the portal gives " + expected);
                        }
                    }
                })
                .thenExecute(() -> source.setBlockAndUpdate(glowstone, Blocks.AIR.defaultBlockState()))
                .thenWaitUntil(() -> {
                    // Once the glowstone is gone, both the portal light and the block light it fed
                    // must fall to zero.
                    for (BlockPos mouth : mouths) {
                        helper.assertTrue(light.externalSource(mouth.asLong()) == 0,
                                "portal light stayed at " + mouth.toShortString());
                        helper.assertTrue(light.blockLight(mouth) == 0
                                        && light.blockLight(mouth.south()) == 0,
                                "block light stayed at " + mouth.toShortString()
                                        + " after the glowstone went");
                    }
                })
                .thenExecute(() -> {
                    // Cleanup runs in this order: unlink the portals, release the forced chunks,
                    // then delete each created world. Every deletion must report no problem.
                    portals.remove(sourceId);
                    portals.remove(destinationId);
                    data.touch();
                    source.setChunkForced(0, 0, false);
                    destination.setChunkForced(0, 0, false);
                    destination.setChunkForced(0, 1, false);
                    for (Identifier id : worlds) {
                        Optional<String> problem = dimensions.delete(server, id);
                        helper.assertTrue(problem.isEmpty(), "light test world cleanup failed: " + problem.orElse(""));
                    }
                })
                .thenSucceed();
    }

    /** The brightest portal light of the mouths, less its Manhattan distance to {@code at}. */
    private static int throughAir(LightAccess light, List<BlockPos> sources, BlockPos at) {
        // Starting at 0 keeps the result from going negative when every mouth is farther away than
        // its own light.
        int best = 0;
        for (BlockPos source : sources) {
            // For example, a mouth at 12 that is 3 blocks away by Manhattan distance gives 9, and
            // the largest such value over all mouths wins.
            int level = light.externalSource(source.asLong()) - source.distManhattan(at);
            best = Math.max(best, level);
        }
        return best;
    }

    private static ServerLevel voidWorld(GameTestHelper helper, RuntimeDimensionManager dimensions, String purpose,
                                         List<Identifier> made) {
        MinecraftServer server = helper.getLevel().getServer();
        // A dashless random UUID suffix gives each run a new dimension id.
        Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals",
                "gametest_" + purpose + "_" + UUID.randomUUID().toString().replace("-", ""));
        // The void generator is seeded from the id's hash.
        DimensionDefinition definition = new DimensionDefinition(
                id, PortalCommands.DEFAULT_TYPE, GeneratorSpec.voidWorld(id.hashCode()), 0);
        // If creation fails, the thrown exception fails the test before the id is recorded for
        // deletion.
        ServerLevel level = dimensions.createAndRecord(server, definition)
                .orElseThrow(() -> new IllegalStateException("light test world " + purpose + " was not created"));
        made.add(id);
        return level;
    }

    private static Identifier portalId(String purpose) {
        // Portal ids use the same random suffix, so repeated runs never reuse a registry key.
        return Identifier.fromNamespaceAndPath("melnevex_portals",
                "gametest_portal_light_" + purpose + "_" + UUID.randomUUID().toString().replace("-", ""));
    }

    /** Block light from a glowstone at a wrapped planet's edge must cross the seam. */
    private static void planetSeam(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // The test below expects the planet's tile to be 4 chunks wide.
        WorldMaker.Result<WorldMaker.World> result = new PlanetWorlds().create(server,
                new WorldMaker.Request("gametest_light_seam", 4, "hills", "planet", 30, 11L));
        helper.assertTrue(result.ok(), "the planet was not made: " + result.problem());
        Identifier id = result.value().orElseThrow().id();
        // The level is found through the dimension key derived from the created id. A null level
        // fails the assertion.
        ServerLevel planet = server.getLevel(RuntimeDimensionManager.levelKey(id));
        helper.assertTrue(planet != null, "the planet has no level");
        // A null tile, or a tile that is not 4 chunks wide, fails the assertion.
        WrapTile tile = Wrapped.of(planet);
        helper.assertTrue(tile != null && tile.chunksX() == 4, "the planet's tile is " + tile);

        LightAccess light = LightAccess.of(planet);
        // Without MelneVex light, the world is still deleted and the test passes, so it makes no
        // claim about vanilla lighting.
        if (!light.melneVexLight()) {
            // Without MelneVex light there is nothing to assert here.
            PortalCommandHooks.manager().delete(server, id);
            helper.succeed();
            return;
        }

        // Forces the whole row of 4 tile chunks at chunk z=0, which holds z=8, so both sides of
        // the seam stay loaded.
        for (int x = 0; x < 4; x++) {
            planet.setChunkForced(x, 0, true);
        }
        // Twenty blocks under the build limit; the assertion below requires air there on both
        // sides.
        int y = planet.getMaxY() - 20;
        BlockPos glowstone = new BlockPos(0, y, 8);
        // For a 64-block tile, across is x=63 and twoAcross is x=62, the last two columns before
        // the tile wraps back to x=0.
        BlockPos across = new BlockPos(tile.blocksX() - 1, y, 8);
        BlockPos twoAcross = new BlockPos(tile.blocksX() - 2, y, 8);

        helper.assertTrue(planet.getBlockState(glowstone).isAir()
                        && planet.getBlockState(across).isAir(),
                "the sky at the seam is not air");

        planet.setBlockAndUpdate(glowstone, Blocks.GLOWSTONE.defaultBlockState());
        helper.startSequence()
                .thenWaitUntil(() -> {
                    // Glowstone emits 15, so an adjacent block reads 14, one more step reads 13,
                    // and so on.
                    helper.assertTrue(planet.getBrightness(LightLayer.BLOCK, glowstone.east()) == 14,
                            "the glowstone does not light its own side");
                    // One block across the seam is a direct neighbour, so 14.
                    helper.assertTrue(planet.getBrightness(LightLayer.BLOCK, across) == 14,
                            "block light across the seam is "
                                    + planet.getBrightness(LightLayer.BLOCK, across) + ", not 14");
                    // Traced: 15 at x=0, then 14 at across, then 13 at twoAcross, stepping away
                    // from the seam.
                    helper.assertTrue(planet.getBrightness(LightLayer.BLOCK, twoAcross) == 13,
                            "two blocks across the seam is not 13");
                    // Reading just past the edge wraps onto the far side of the tile.
                    helper.assertTrue(planet.getBrightness(LightLayer.BLOCK, glowstone.west()) == 14,
                            "reading past the edge does not read the tile");
                })
                .thenExecute(() -> planet.setBlockAndUpdate(glowstone, Blocks.AIR.defaultBlockState()))
                .thenWaitUntil(() -> helper.assertTrue(
                        planet.getBrightness(LightLayer.BLOCK, across) == 0,
                        "light across the seam stayed after the glowstone went"))
                .thenExecute(() -> {
                    // The planet came from PlanetWorlds rather than a local manager, so it is
                    // deleted through PortalCommandHooks.manager().
                    for (int x = 0; x < 4; x++) {
                        planet.setChunkForced(x, 0, false);
                    }
                    Optional<String> problem = PortalCommandHooks.manager().delete(server, id);
                    helper.assertTrue(problem.isEmpty(), "planet cleanup failed: " + problem.orElse(""));
                })
                .thenSucceed();
    }

    /**
     * Function ids share the namespace and name with their test ids, which is how registerTests
     * points each test at its function.
     */
    private static Identifier functionId(String name) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, name);
    }
}
