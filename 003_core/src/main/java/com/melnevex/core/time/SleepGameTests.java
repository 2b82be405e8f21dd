/*
 * Registers NeoForge game tests that check the sleep rules in SleepRules on a real server level:
 * no night skip, rest counted after a spell asleep, a bed still setting spawn by day, the test
 * level keeping vanilla time and light, waking at dawn, and straw-bed naps. The CASES map is read
 * twice: registerFunctions registers each test function under id(key), and registerTests registers
 * four environments and one test per case that points back to that same key. Each test sets the
 * clock, adds a fake connected player, builds a bed, lies the player down, ticks it every tick and
 * checks the result at scheduled delays. Every path ends by removing the player through leave.
 */
package com.melnevex.core.time;

import com.melnevex.core.perf.Bench;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Either;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.util.Unit;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for {@link SleepRules}: how far time advances while sleeping, and who counts as
 * having had a rest.
 *
 * <p>Each test runs in an "environment" of its own that sets the share of players who must sleep
 * to skip the night to zero, so a single sleeper would be enough for vanilla to skip it.
 */
@EventBusSubscriber(modid = "melnevex_core")
@SuppressWarnings("unchecked")
public final class SleepGameTests {

    /**
     * Both the test function and its test are registered under id(key) in this namespace.
     * registerTests finds a function only through that shared id.
     */
    private static final String NAMESPACE = "melnevex_core_time";

    /** The vanilla empty structure; the tests place what they need themselves. */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /**
     * Ticks into a vanilla 24000-tick day: 6000 is noon and 18000 is midnight. 23000 is 1000 ticks
     * before the day wraps back to 0.
     */
    private static final int MIDNIGHT = 18_000;
    private static final int NOON = 6_000;
    private static final int BEFORE_DAWN = 23_000;

    private SleepGameTests() {}

    /**
     * hour must be one of the four names registered in registerTests, or hours.get returns null
     * for the environment. maxTicks must exceed the test's last scheduled delay, for example 400
     * against 160 and 1400 against 1060.
     */
    private record Case(Consumer<GameTestHelper> function, String hour, int maxTicks) {}

    /**
     * Insertion order is kept, so functions and tests register in the order listed. The map is
     * filled once by the static initializer before either event handler reads it.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        CASES.put("no_night_skip", new Case(SleepGameTests::noNightSkip, "night", 400));
        CASES.put("rest_after_five_seconds", new Case(SleepGameTests::restAfterFiveSeconds, "night", 400));
        CASES.put("bed_sets_spawn_by_day", new Case(SleepGameTests::bedSetsSpawnByDay, "day", 100));
        CASES.put("vanilla_level_unchanged", new Case(SleepGameTests::vanillaLevelUnchanged, "day", 100));

        // The dawn cases wait 1060 ticks for the day to wrap, so their limit is 1400 instead of
        // 400.
        CASES.put("sleep_until_local_dawn", new Case(SleepGameTests::sleepUntilDawn, "dawn", 1400));
        CASES.put("straw_bed_naps_by_day", new Case(SleepGameTests::strawBedNapsByDay, "day", 300));
        CASES.put("straw_bed_wakes_at_dawn", new Case(SleepGameTests::strawBedWakesAtDawn, "nap_dawn", 1400));
    }

    @SubscribeEvent
    static void registerFunctions(RegisterEvent event) {
        // Both handlers return on Bench.ON, so functions and tests are skipped together.
        if (Bench.ON) return;
        // This lambda's helper is the registry callback, not a GameTestHelper. Each function is
        // stored under the id that registerTests later wraps as a TEST_FUNCTION key.
        event.register(Registries.TEST_FUNCTION, helper ->
                CASES.forEach((name, test) -> helper.register(id(name), test.function())));
    }

    @SubscribeEvent
    static void registerTests(RegisterGameTestsEvent event) {
        if (Bench.ON) return;

        // Each hour name gets its own environment, and each sets PLAYERS_SLEEPING_PERCENTAGE to 0,
        // so vanilla alone would let one sleeper end the night. The name is only an id; the actual
        // time of day comes from setHour in each test.
        Map<String, Holder<TestEnvironmentDefinition<?>>> hours = new LinkedHashMap<>();
        for (String hour : List.of("night", "day", "dawn", "nap_dawn")) {
            hours.put(hour, event.registerEnvironment(id(hour),
                    new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                            .set(GameRules.PLAYERS_SLEEPING_PERCENTAGE, 0)
                            .build())));
        }

        // Each test gets its case's environment, the empty structure, maxTicks as its time limit,
        // no setup ticks, required status and no rotation.
        CASES.forEach((name, test) -> event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData<>(hours.get(test.hour()), EMPTY_STRUCTURE, test.maxTicks(), 0, true,
                        Rotation.NONE))));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    // ---------- The night must not slip away while someone sleeps in it -------------------

    /** A single sleeper must not skip the night, even though the game rule would let them. */
    private static void noNightSkip(GameTestHelper helper) {
        // The clock is set before lying down, so the bed's darkness check sees midnight.
        setHour(helper, MIDNIGHT);

        ServerPlayer sleeper = player(helper, "sleeper");
        BlockPos bed = bed(helper, new BlockPos(1, 1, 1), sleeper);

        // Left holds the reason the player could not lie down, and right holds Unit on success.
        Either<Player.BedSleepingProblem, Unit> lay = lieDown(helper, sleeper, bed);
        if (lay.left().isPresent()) {
            leave(helper, sleeper);
            helper.fail("could not lie down at midnight: " + lay.left().get().message());
            return;
        }

        // Tick the sleeper as the server would and watch a slice of the night.
        long start = clock(helper);
        // The sleep timer, the continue-sleeping check and SleepRules.rest all run only as the
        // player ticks.
        helper.onEachTick(sleeper::doTick);
        // 160 ticks is past the 100-tick mark of isSleepingLongEnough. A vanilla skip from 18000
        // would jump about 6000 ticks to the next morning. So any elapsed time of 400 ticks or
        // more means the night was skipped.
        helper.runAfterDelay(160L, () -> {
            try {
                long elapsed = clock(helper) - start;
                helper.assertTrue(sleeper.isSleepingLongEnough(),
                        "the sleeper was woken (or never slept deeply)");
                helper.assertTrue(elapsed >= 0 && elapsed < 400,
                        "the clock jumped by " + elapsed + " ticks while one player slept");
                helper.assertTrue(!helper.getLevel().canSleepThroughNights(),
                        "the level still says it can sleep through nights");
            } finally {
                // The player is removed even when an assertion throws, and succeed is reached only
                // if none threw.
                leave(helper, sleeper);
            }
            helper.succeed();
        });
    }

    /** Five seconds asleep at midnight count as rest; lying down alone does not. */
    private static void restAfterFiveSeconds(GameTestHelper helper) {
        setHour(helper, MIDNIGHT);

        ServerPlayer sleeper = player(helper, "rester");
        Stat<?> sinceRest = Stats.CUSTOM.get(Stats.TIME_SINCE_REST);
        // The stat is set to 100000 so that a reset to 0 is easy to tell apart.
        // SleepRules.restsOnLyingDown refuses this stat, so it must still read 100000 just after
        // lying down.
        sleeper.getStats().setValue(sleeper, sinceRest, 100_000);

        BlockPos bed = bed(helper, new BlockPos(1, 1, 1), sleeper);
        var lay = lieDown(helper, sleeper, bed);

        // Lying down by itself must not reset the time since rest.
        int afterLyingDown = sleeper.getStats().getValue(sinceRest);
        // Both conditions are checked before any ticking starts, so a failure here is caused by
        // lying down itself.
        if (lay.left().isPresent() || afterLyingDown != 100_000) {
            leave(helper, sleeper);
            helper.fail(lay.left().isPresent()
                    ? "could not lie down at midnight: " + lay.left().get().message()
                    : "lying down reset the time since rest to " + afterLyingDown);
            return;
        }

        // Tick the sleeper as the server would; the rest counts after five seconds asleep.
        helper.onEachTick(sleeper::doTick);

        // Partway through the nap the rest has not been granted yet.
        helper.runAfterDelay(50L, () -> {
            // At 50 ticks the sleep timer is below REST_TICKS (100), so SleepRules.rest must not
            // have fired yet. This callback only fails and never succeeds.
            int value = sleeper.getStats().getValue(sinceRest);
            if (value != 100_000) {
                leave(helper, sleeper);
                helper.fail("half a rest reset the time since rest to " + value);
            }
        });

        // By 120 ticks the timer has reached 100, and rest resets the stat to 0. The midnight
        // darkness keeps the WHEN_DARK bed from waking the sleeper.
        helper.runAfterDelay(120L, () -> {
            try {
                helper.assertTrue(sleeper.isSleeping(), "the sleeper was woken");
                int value = sleeper.getStats().getValue(sinceRest);
                helper.assertTrue(value == 0,
                        "five seconds asleep did not count as rest: time since rest " + value);
            } finally {
                leave(helper, sleeper);
            }
            helper.succeed();
        });
    }

    // ---------- A bed still sets spawn by day ---------------------------------------------

    /** Refusing sleep by day must not stop a bed from setting spawn. */
    private static void bedSetsSpawnByDay(GameTestHelper helper) {
        setHour(helper, NOON);

        ServerPlayer napper = player(helper, "napper");
        try {
            BlockPos bed = bed(helper, new BlockPos(1, 1, 1), napper);
            var nap = lieDown(helper, napper, bed);

            // Lying down at noon fails, but the bed still sets spawn.
            helper.assertTrue(nap.left().isPresent() && !napper.isSleeping(), "slept at noon");
            ServerPlayer.RespawnConfig respawn = napper.getRespawnConfig();
            // With no respawn config, at is null and the assertion fails. Both the position and
            // the dimension must match.
            GlobalPos at = respawn == null ? null : respawn.respawnData().globalPos();
            helper.assertTrue(at != null && at.pos().equals(bed)
                            && at.dimension().equals(helper.getLevel().dimension()),
                    "the bed did not set spawn by day: " + at);
        } finally {
            leave(helper, napper);
        }
        helper.succeed();
    }

    /** On a level that is no planet, local time and light are vanilla's everywhere. */
    private static void vanillaLevelUnchanged(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // absolutePos turns test-relative coordinates into world coordinates, which the LocalTime
        // and level queries expect.
        BlockPos pos = helper.absolutePos(new BlockPos(1, 2, 1));

        // setHour is not called here; the checks hold at whatever time the test starts.
        helper.assertTrue(LocalTime.planet(level) == null && !LocalTime.isLocal(level),
                "the test level counts as a planet");
        helper.assertTrue(LocalTime.skyDarken(level, pos) == level.getSkyDarken(),
                "local darkness differs from the level's");
        helper.assertTrue(level.getMaxLocalRawBrightness(pos)
                        == level.getMaxLocalRawBrightness(pos, level.getSkyDarken()),
                "positional brightness differs from vanilla's");
        // x is shifted by 12345 blocks, so a planet-style local clock would give a different time;
        // here it must equal the level clock.
        helper.assertTrue(LocalTime.dayTime(level, pos.getX() + 12_345) == level.getDefaultClockTime(),
                "time here is not the clock");

        var sky = EnvironmentAttributes.SUN_ANGLE;
        float here = level.environmentAttributes().getValue(sky, Vec3.atCenterOf(pos));
        // A point 5000 blocks east must give the same sun angle as the test spot.
        float far = level.environmentAttributes().getValue(sky,
                Vec3.atCenterOf(pos).add(5000, 0, 0));
        helper.assertTrue(here == far, "the sun's angle depends on place: " + here + ", " + far);

        var skyLight = EnvironmentAttributes.SKY_LIGHT_LEVEL;
        float light = level.environmentAttributes().getDimensionValue(skyLight);
        // A point 7000 blocks west must read the same sky light as the level-wide value.
        float lightHere = level.environmentAttributes().getValue(skyLight,
                Vec3.atCenterOf(pos).add(-7000, 0, 0));
        helper.assertTrue(light == lightHere,
                "sky light level " + light + " for the level, " + lightHere + " at a place");

        helper.succeed();
    }

    // ---------- Sleeping on still wakes you at dawn ---------------------------------------

    /** Sleeping on through the night still ends at local dawn. */
    private static void sleepUntilDawn(GameTestHelper helper) {
        // Starting at 23000, the clock needs 1000 more ticks to wrap into a new day. On this
        // level, local time is the clock itself, as vanillaLevelUnchanged checks.
        setHour(helper, BEFORE_DAWN);

        ServerPlayer sleeper = player(helper, "dawn");
        BlockPos bed = bed(helper, new BlockPos(1, 1, 1), sleeper);

        var lay = lieDown(helper, sleeper, bed);
        if (lay.left().isPresent()) {
            leave(helper, sleeper);
            helper.fail("could not lie down at " + DayClock.hhmm(BEFORE_DAWN) + ": "
                    + lay.left().get().message());
            return;
        }

        // Tick the sleeper as the server would.
        helper.onEachTick(sleeper::doTick);

        // Still before dawn here: the sleeper must not have been woken yet.
        int stillNight = 700;
        // At 700 ticks the clock reads about 23700, still before the wrap at 24000.
        // SleepRules.mayKeepSleeping should still keep a WHEN_DARK sleeper in bed.
        helper.runAfterDelay(stillNight, () -> {
            if (!sleeper.isSleeping()) {
                leave(helper, sleeper);
                helper.fail("woken before dawn, at " + DayClock.hhmm(clock(helper)));
            }
        });

        // By now local dawn has come and the sleeper must be awake.
        helper.runAfterDelay(stillNight + 360, () -> {
            // At 700 + 360 = 1060 ticks the clock reads about 24060, so local dawn has passed and
            // the sleeper must have been woken.
            try {
                helper.assertTrue(!sleeper.isSleeping(),
                        "still asleep at " + DayClock.hhmm(clock(helper)));
            } finally {
                leave(helper, sleeper);
            }
            helper.succeed();
        });
    }

    // ---------- A straw bed is a nap until dawn -------------------------------------------

    /** A straw bed lets you nap by day without setting spawn, and falls apart when you get up. */
    private static void strawBedNapsByDay(GameTestHelper helper) {
        setHour(helper, NOON);

        ServerLevel level = helper.getLevel();

        // This is the centre of the bed's foot column, turned into world coordinates for the
        // attribute lookup.
        Vec3 here = helper.absoluteVec(new Vec3(1.5, 1.0, 1.5));
        var straw = level.environmentAttributes().getValue(EnvironmentAttributes.STRAW_BED_RULE, here);
        var bed = level.environmentAttributes().getValue(EnvironmentAttributes.BED_RULE, here);
        // napBed turns only a WHEN_DARK rule into ALWAYS/NEVER. The base bed rule is checked as
        // well, so a wrong base rule fails here with both rules printed, not later at lie-down.
        if (straw.canSleep() != BedRule.Rule.ALWAYS
                || straw.canSetSpawn() != BedRule.Rule.NEVER
                || !straw.destroyOnLeave()
                || bed.canSleep() != BedRule.Rule.WHEN_DARK
                || bed.canSetSpawn() != BedRule.Rule.ALWAYS) {
            helper.fail("the rules read: straw bed " + straw + ", bed " + bed);
            return;
        }

        ServerPlayer napper = player(helper, "napper");
        Stat<?> sinceRest = Stats.CUSTOM.get(Stats.TIME_SINCE_REST);
        napper.getStats().setValue(napper, sinceRest, 100_000);

        BlockPos head = bed(helper, new BlockPos(1, 1, 1), napper, Blocks.STRAW_BED);
        var lay = lieDown(helper, napper, head);
        // canSetSpawn is NEVER, so spawn must not point at the straw bed right after lying down.
        if (lay.left().isPresent() || spawnIsAt(napper, helper, head)) {
            leave(helper, napper);
            helper.fail(lay.left().isPresent()
                    ? "could not nap at noon: " + lay.left().get().message()
                    : "the straw bed set spawn");
            return;
        }

        // The daylight must not wake the napper, and five seconds asleep count as rest.
        helper.onEachTick(napper::doTick);
        // At noon the straw bed is ALWAYS, so only dawnWakes could end the nap. That needs the
        // time of day below 20, which noon is far from. The stat must still be untouched at 50
        // ticks.
        helper.runAfterDelay(50L, () -> {
            int value = napper.getStats().getValue(sinceRest);
            if (!napper.isSleeping() || value != 100_000) {
                leave(helper, napper);
                helper.fail(!napper.isSleeping() ? "the daylight woke the napper"
                        : "half a nap reset the time since rest to " + value);
            }
        });

        helper.runAfterDelay(120L, () -> {
            try {
                helper.assertTrue(napper.isSleeping(), "the daylight woke the napper");
                int value = napper.getStats().getValue(sinceRest);
                helper.assertTrue(value == 0,
                        "a five second nap did not count as rest: time since rest " + value);

                // Getting up destroys the straw bed.
                napper.stopSleepInBed(false, true);
                helper.assertTrue(!napper.isSleeping(), "the napper could not get up");
                helper.assertTrue(!(level.getBlockState(head).getBlock() instanceof AbstractBedBlock),
                        "the straw bed did not fall apart as the napper got up");
                helper.assertTrue(!spawnIsAt(napper, helper, head), "the straw bed set spawn");
            } finally {
                leave(helper, napper);
            }
            helper.succeed();
        });
    }

    /** A nap in a straw bed ends at local dawn. */
    private static void strawBedWakesAtDawn(GameTestHelper helper) {
        // The ALWAYS branch of SleepRules.sleepOn applies here. The nap ends only once the sleep
        // timer is at least 20 and the local time of day is below 20. Starting at 23000, that
        // window opens when the clock reaches 24000.
        setHour(helper, BEFORE_DAWN);

        ServerPlayer sleeper = player(helper, "strawdawn");
        BlockPos head = bed(helper, new BlockPos(1, 1, 1), sleeper, Blocks.STRAW_BED);

        var lay = lieDown(helper, sleeper, head);
        if (lay.left().isPresent()) {
            leave(helper, sleeper);
            helper.fail("could not lie down in a straw bed at " + DayClock.hhmm(BEFORE_DAWN) + ": "
                    + lay.left().get().message());
            return;
        }

        helper.onEachTick(sleeper::doTick);

        // Still before dawn here: the napper must not have been woken yet.
        helper.runAfterDelay(700L, () -> {
            if (!sleeper.isSleeping()) {
                leave(helper, sleeper);
                helper.fail("woken from the straw bed before dawn, at " + DayClock.hhmm(clock(helper)));
            }
        });

        // 1060 ticks leaves room past the 20-tick dawn window that opens near 1000 ticks. If the
        // window were missed, the nap would continue and this check would fail.
        helper.runAfterDelay(1060L, () -> {
            try {
                helper.assertTrue(!sleeper.isSleeping(),
                        "still napping at " + DayClock.hhmm(clock(helper)));
            } finally {
                leave(helper, sleeper);
            }
            helper.succeed();
        });
    }

    /**
     * This is the same respawn comparison as in bedSetsSpawnByDay. A missing respawn config counts
     * as not set.
     */
    private static boolean spawnIsAt(ServerPlayer player, GameTestHelper helper, BlockPos head) {
        ServerPlayer.RespawnConfig respawn = player.getRespawnConfig();
        GlobalPos at = respawn == null ? null : respawn.respawnData().globalPos();
        return at != null && at.pos().equals(head) && at.dimension().equals(helper.getLevel().dimension());
    }

    // ---------- Helpers -------------------------------------------------------------------

    private static void setHour(GameTestHelper helper, int ticks) {
        // setTime sets the level's time of day; the tests then read it back through clock.
        helper.setTime(ticks);
        // The brightness cache updates on the next tick, and queries in between get stale light.
        helper.getLevel().updateSkyBrightness();
    }

    /**
     * This reads the level clock. On the test level, LocalTime.dayTime returns the same value, so
     * the times in failure messages are local ones.
     */
    private static long clock(GameTestHelper helper) {
        return helper.getLevel().getDefaultClockTime();
    }

    /**
     * Defaults to a red vanilla bed, which carries the WHEN_DARK rule.
     */
    private static BlockPos bed(GameTestHelper helper, BlockPos foot, ServerPlayer player) {
        return bed(helper, foot, player, Blocks.BED.pick(DyeColor.RED));
    }

    /** Builds a two-block bed and puts the player on its foot; returns the head's position. */
    private static BlockPos bed(GameTestHelper helper, BlockPos foot, ServerPlayer player, Block block) {
        // Facing north puts the head at foot.north(). Both halves are placed at test-relative
        // positions.
        BlockState bedState = block.defaultBlockState().setValue(AbstractBedBlock.FACING, Direction.NORTH);
        helper.setBlock(foot, bedState.setValue(AbstractBedBlock.PART, BedPart.FOOT));
        helper.setBlock(foot.north(), bedState.setValue(AbstractBedBlock.PART, BedPart.HEAD));

        // Stands the player on the foot block, right beside the head it will lie in.
        player.setPos(helper.absoluteVec(Vec3.atBottomCenterOf(foot)));
        // Returns the head in world coordinates, which lieDown and spawnIsAt compare against.
        return helper.absolutePos(foot.north());
    }

    private static Either<Player.BedSleepingProblem, Unit> lieDown(GameTestHelper helper, ServerPlayer player, BlockPos head) {
        ServerLevel level = helper.getLevel();
        BlockState state = level.getBlockState(head);
        // The cast assumes a bed block sits at head, which bed() guarantees.
        AbstractBedBlock block = (AbstractBedBlock) state.getBlock();
        // The rule comes from the bed block at this spot, so a straw bed passes the rule the
        // environment gives for straw beds.
        return player.startSleepInBed(block, state, block.getBedRule(level, head), head);
    }

    /** A connected fake player whose name is the prefix plus a random hex suffix. */
    private static ServerPlayer player(GameTestHelper helper, String prefix) {
        MinecraftServer server = helper.getLevel().getServer();
        // nextInt(0x1000, 0xFFFF) always yields four hex digits (4096 to 65534). Even "strawdawn"
        // plus four digits is 13 characters.
        String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));

        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(
                UUID.randomUUID(), name.substring(0, Math.min(16, name.length()))), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());

        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Building the EmbeddedChannel attaches the connection to a channel, so placeNewPlayer can
        // send through it without a real socket.
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);

        // This is an initial spot in world coordinates; bed() later moves the player onto the
        // bed's foot.
        player.setPos(helper.absoluteVec(new Vec3(2.5, 1, 2.5)));
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer... players) {
        MinecraftServer server = helper.getLevel().getServer();
        for (ServerPlayer p : players) {
            // Only this exact instance is removed, if the list still holds it. So a second call,
            // such as the early-failure callback followed by the final finally block, does
            // nothing.
            if (server.getPlayerList().getPlayer(p.getUUID()) == p) {
                server.getPlayerList().remove(p);
            }
        }
    }
}
