/*
 * Registers one NeoForge game test, then runs it: it makes a flat planet through WorldMaker, boots
 * a Kernel at two positions on that planet, and checks the text a Volt program writes against
 * fixed patterns. The test function is registered on RegisterEvent and the test instance on
 * RegisterGameTestsEvent, and the two are linked by the same identifier. Both registrations are
 * skipped when Bench.ON is set. Each run tears the planet down again with a command in a finally
 * block.
 */
package com.melnevex.tech.computer;

import com.melnevex.core.perf.Bench;
import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.core.world.WorldMaker;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;

import java.util.List;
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
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

/** The computer's clock is the planet's local time at the computer's position. */
@EventBusSubscriber(modid = "melnevex_tech")
public final class LocalClockGameTests {
    private static final String NAMESPACE = "melnevex_tech_time";
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    /**
     * Used both as the test-function id and as the test id, so the registered test resolves to
     * voltClockIsLocal.
     */
    private static final String TEST = "volt_clock_is_local";

    /** Game time of noon, which the test sets and expects the planet clock to keep. */
    private static final int NOON = 6000;
    /**
     * Writes one line in a fixed order: local clock text, local sky time, then the two UTC texts
     * and their day difference; the patterns in voltClockIsLocal depend on this order.
     */
    private static final String PROGRAM = """
            let c = sys.clock()
            let s = sys.sky()
            fs.write("/t.txt", c.text + " " + str(s.time) + " utc " + c.utc.text + " " + s.utc.text + " " + str(c.utc.day - s.utc.day))
            """;

    private LocalClockGameTests() {}

    @SubscribeEvent
    static void registerFunctions(RegisterEvent event) {
        if (Bench.ON) return;
        event.register(Registries.TEST_FUNCTION, helpers ->
                helpers.register(id(TEST), (Consumer<GameTestHelper>) LocalClockGameTests::voltClockIsLocal));
    }

    @SubscribeEvent
    static void registerTests(RegisterGameTestsEvent event) {
        if (Bench.ON) return;
        if (!ModList.get().isLoaded("melnevex_portals")) return; // no planets to ask the time of
        // Turns off time advance so noon set by the test stays put; the final clock check relies
        // on this.
        Holder<TestEnvironmentDefinition<?>> stopped = event.registerEnvironment(id("clock_stopped"),
                new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder().set(GameRules.ADVANCE_TIME, false).build()));
        // Beyond the environment and the empty structure, TestData is given a 1200-tick limit and
        // marked required.
        event.registerTest(id(TEST), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(TEST)),
                new TestData(stopped, EMPTY_STRUCTURE, 1200, 0, true, Rotation.NONE)));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    /**
     * The program in the terminal, run on the spawn's meridian and then half a planet east,
     * reads each place's own local time while the UTC readings agree.
     */
    private static void voltClockIsLocal(GameTestHelper helper) {
        // Set before the planet is made, so the overworld clock that Standing.dayTime reads is at
        // noon.
        helper.setTime(NOON);
        MinecraftServer server = helper.getLevel().getServer();
        WorldMaker maker = WorldMaker.get().orElse(null);
        if (maker == null) {
            helper.fail("no world maker is installed (Hard Hoof Portals makes the planets)");
            return;
        }
        WorldMaker.Result<WorldMaker.World> made = maker.create(server,
                new WorldMaker.Request("volt_clock", 128, "flat", "temperate", 0, 20260925L));
        if (!made.ok()) {
            helper.fail("the planet was not made: " + made.problem());
            return;
        }
        Identifier world = made.value().orElseThrow().id();
        // The finally block deletes the planet even when an assertion below throws.
        try {
            ServerLevel planet = server.getLevel(ResourceKey.create(Registries.DIMENSION, world));
            // A missing level leaves p null, which fails the next assertion with that null in the
            // message.
            Planet p = planet == null ? null : LocalTime.planet(planet);
            helper.assertTrue(p != null && p.localTime(), "not a local-time planet: " + world + " reads " + p);
            int z = p.depth() / 2; // the middle of the planet's depth

            String atSpawn = run(planet, new BlockPos(p.referenceX(), 100, z));
            // Half the planet's width east is half a day away, so noon on the spawn meridian
            // (12:00, sky 6000) reads 00:00 and sky 18000 there, while UTC stays 12:00.
            String farEast = run(planet, new BlockPos(p.referenceX() + p.width() / 2, 100, z));

            // The local clock and sky follow the computer's position; the UTC readings are the same everywhere.
            helper.assertTrue(atSpawn.matches("12:00 60(0\\d) utc 12:00 12:00 0"),
                    "on the spawn's meridian the computer reads " + atSpawn);
            helper.assertTrue(farEast.matches("00:00 180(0\\d) utc 12:00 12:00 0"),
                    "half a planet east the computer reads " + farEast);

            // Running the computers must not shift the planet's own clock, which should still show
            // noon.
            long clock = LocalTime.clockTicks(planet);
            helper.assertTrue(DayClock.timeOfDay(clock) == NOON,
                    "the planet clock moved: " + DayClock.hhmm(clock));
        } finally {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(),
                    "hardhoofportals delete " + world);
        }
        // Reached only after the planet is deleted, so a passing test leaves no planet behind.
        helper.succeed();
    }

    /** Power the computer at {@code pos}, let it start, run the program, read the file. */
    private static String run(ServerLevel level, BlockPos pos) {
        // Loads the chunk first so the sky and place readings come from real blocks.
        level.getChunk(pos); // load the chunk the computer stands in
        Kernel kernel = new Kernel(new Standing(level, pos));
        kernel.setPowered(true);
        // Allows up to 80 ticks for boot; if the kernel is still not running, the log goes into
        // the exception.
        for (int i = 0; i < 80 && kernel.state() != Kernel.State.RUNNING; i++) kernel.tick();
        if (kernel.state() != Kernel.State.RUNNING) {
            throw new IllegalStateException("the computer did not start: " + String.join("; ", kernel.log()));
        }
        kernel.vfs().write("/t.volt", PROGRAM);
        kernel.launch("/t.volt", List.of());
        // Ticks the program at most 20 times, stopping as soon as the output file appears.
        for (int i = 0; i < 20 && !kernel.vfs().exists("/t.txt"); i++) kernel.tick();
        String out = kernel.vfs().exists("/t.txt") ? kernel.vfs().read("/t.txt") : null;
        if (out == null) {
            throw new IllegalStateException("the program wrote nothing: " + String.join("; ", kernel.log()));
        }
        return out;
    }

    /** A computer standing at a real location on the planet, with one empty floppy bay. */
    private static final class Standing implements Machine {
        private final ServerLevel level;
        private final BlockPos pos;
        /**
         * Internal storage of 16000 starts with /etc/setup.done already written, and setInternal
         * may replace it.
         */
        private DiskFilesystem flash =
                new DiskFilesystem(16000).write("/etc/setup.done", "skipped\n").fs();
        /**
         * A null entry is an empty bay, so the machine starts with no media inserted.
         */
        private final DiskFilesystem[] bays = new DiskFilesystem[1];

        Standing(ServerLevel level, BlockPos pos) {
            this.level = level;
            this.pos = pos;
        }

        @Override public DiskFilesystem internal() { return flash; }
        @Override public void setInternal(DiskFilesystem fs) { flash = fs; }
        @Override public int bays() { return bays.length; }
        @Override public DiskFilesystem media(int bay) { return bays[bay]; }
        @Override public void setMedia(int bay, DiskFilesystem fs) { bays[bay] = fs; }
        @Override public String mediaKind(int bay) { return "Floppy disk"; }
        /**
         * Time comes from the overworld clock, and sky() combines it with this position to give
         * the local reading.
         */
        @Override public long dayTime() { return level.getOverworldClockTime(); }
        @Override public double watts() { return 1; }
        /**
         * Stored energy equals capacity and supplied() is true, so the kernel always sees a full
         * supply.
         */
        @Override public long storedMillijoules() { return 48_000; }
        @Override public long capacityMillijoules() { return 48_000; }
        @Override public boolean supplied() { return true; }
        /**
         * Does nothing, so the kernel cannot power this machine down.
         */
        @Override public void switchOff() {}
        @Override public Machine.Sky sky() { return WorldProbe.sky(level, pos, dayTime()); }
        @Override public Machine.@Nullable Place place() { return new Machine.Place(level, pos); }
    }
}
