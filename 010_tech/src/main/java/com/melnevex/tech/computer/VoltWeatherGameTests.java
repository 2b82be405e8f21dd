/*
 * Game tests that build a fresh planet, boot a Volt computer on it and check what the machine
 * reports about the world around it. One test spawns a thunderstorm and a lightning bolt with
 * server commands, then runs a Volt script that writes the weather, radar and lightning readings
 * to a file, which is matched against a pattern. The other test decodes the desktop stream the
 * kernel sends at two positions and compares its clock with the machine's own clock. Each test
 * makes its planet first and deletes it in a finally block. Both boot through the same Standing
 * machine.
 */
package com.melnevex.tech.computer;

import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.perf.Bench;
import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.core.world.WorldMaker;
import com.melnevex.tech.computer.kernel.DesktopSync;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

/**
 * Volt reads the sky that is really there: the weather, the radar, the lightning.
 *
 * A thunderstorm is spawned over a new planet and a bolt is struck to the north, and the
 * computer is asked what it finds. It must say it is thundering, report the rain, see
 * the storm on the radar and the lightning strike. A second test checks that the taskbar
 * clock shows the local time of the planet it is booted on.
 */
@EventBusSubscriber(modid = "melnevex_tech")
public final class VoltWeatherGameTests {

	/**
	 * Namespace for the test ids, the test functions and the stopped-clock environment, so that
	 * the functions and the tests registered for them line up by id.
	 */
	private static final String NAMESPACE = "melnevex_tech_weather";
	private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

	private static final String STORM = "volt_weather_reads_the_storm";
	private static final String CLOCK = "taskbar_clock_is_local";
	/** Noon, by the clock of the world the test runs on. */
	private static final int NOON = 6000;

	/** What the storm looks like from a still machine. */
	private static final String PROGRAM = """
			let w = sys.weather()
			let r = sys.radar(128)
			let l = sys.lightning()
			let out = str(w.local) + " " + str(w.wet) + " " + str(w.thundering) + " " + str(w.rain >= 0.5)
			out += " " + str(w.pressure > 900 and w.pressure < 1070) + " " + w.trend
			out += " | " + str(len(r.storms))
			if len(r.storms) > 0 { out += " " + r.storms[0].kind + " " + str(r.storms[0].distance < 5) }
			out += " " + r.rain[floor(len(r.rain) / 2)]
			out += " | " + str(len(l))
			if len(l) > 0 { out += " " + str(round(l[0].distance)) + " " + str(l[0].bearing) }
			fs.write("/t.txt", out)
			""";

	private VoltWeatherGameTests() {
	}

	private static boolean loaded() {
		return ModList.get().isLoaded("melnevex_portals") && ModList.get().isLoaded("melnevex_environment");
	}

	@SubscribeEvent
	static void registerFunctions(final RegisterEvent event) {
		// Both event handlers return early while Bench.ON is set, so no weather tests exist in
		// benchmark runs.
		if (Bench.ON) {
			return;
		}
		event.register(Registries.TEST_FUNCTION, helper -> {
			helper.register(id(STORM), VoltWeatherGameTests::voltWeatherReadsTheStorm);
			helper.register(id(CLOCK), VoltWeatherGameTests::taskbarClockIsLocal);
		});
	}

	@SubscribeEvent
	static void registerTests(final RegisterGameTestsEvent event) {
		// The tests need the planet maker and the weather mods, but the functions are registered
		// regardless, so a missing mod only drops the tests.
		if (Bench.ON || !loaded()) {
			return;
		}
		// With ADVANCE_TIME off, the time that taskbarClockIsLocal sets stays put while the kernel
		// boots and the clock is read.
		var stopped = event.registerEnvironment(
				id("clock_stopped"),
				new TestEnvironmentDefinition.SetGameRules(
						new GameRuleMap.Builder().set(GameRules.ADVANCE_TIME, false).build()));
		for (var name : new String[]{STORM, CLOCK}) {
			// Each test points at the function registered under the same id, runs in the
			// stopped-clock environment on the empty structure, has 1200 ticks, no setup delay, is
			// required and is not rotated.
			event.registerTest(id(name), new FunctionGameTestInstance(
					ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
					new TestData(
							stopped,
							EMPTY_STRUCTURE,
							1200,
							0,
							true,
							Rotation.NONE)));
		}
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(NAMESPACE, path);
	}

	private static void voltWeatherReadsTheStorm(final GameTestHelper helper) {
		var server = helper.getLevel().getServer();
		var planet = makePlanet(helper, "volt_weather");
		if (planet == null) {
			return;
		}
		try {
			var level = server.getLevel(ResourceKey.create(Registries.DIMENSION, planet));
			helper.assertTrue(level != null, "the planet " + planet + " is not loaded");
			// Stand just above the ground on the new planet.
			var x = 512;
			var z = 512;
			// Loads the chunk holding the column first (512 >> 4 = chunk 32), so the heightmap
			// below reflects real terrain.
			level.getChunk(x >> 4, z >> 4);
			var pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z)).above(2);
			helper.assertTrue(LocalWeather.of(level, pos) != null, "the planet has no local weather");

			// The sky: a storm over us, a bolt to the north.
			run(server, planet, pos, "melnevex weather clear all");
			run(server, planet, pos, "melnevex weather spawn thunderstorm 30 95 600");
			// The bolt is 40 blocks north of the machine, placed near the build limit, and the
			// script must read it as distance 40 at a northerly bearing.
			run(server, planet, pos.north(40).atY(level.getMaxY() - 8), "summon minecraft:lightning_bolt ~ ~ ~");

			var out = program(level, pos);
			helper.assertTrue(
					out.matches("true true true true true [a-z ]+ \\| 1 thunderstorm true [3-9] \\| 1 40 (0|1|359)"),
					"under the storm the computer reads: " + out);
		} finally {
			delete(server, planet);
		}
		helper.succeed();
	}

	private static void taskbarClockIsLocal(final GameTestHelper helper) {
		// Noon on the world the test runs on.
		helper.setTime(NOON);
		var server = helper.getLevel().getServer();
		var planet = makePlanet(helper, "volt_taskbar");
		if (planet == null) {
			return;
		}
		try {
			var level = server.getLevel(ResourceKey.create(Registries.DIMENSION, planet));
			var p = level == null ? null : LocalTime.planet(level);
			helper.assertTrue(p != null && p.localTime(), "not a local-time planet: " + planet + " reads " + p);
			// Half the planet depth is used as z so both readings share a row, and only x changes
			// between them.
			var z = p.depth() / 2;
			var atSpawn = taskbar(level, new BlockPos(p.referenceX(), 100, z));
			var farEast = taskbar(level, new BlockPos(p.referenceX() + p.width() / 2, 100, z));
			helper.assertTrue(atSpawn.equals("12:00"), "on the spawn's meridian the taskbar reads " + atSpawn);
			// Worked through the formula in taskbar: a header time of 6000 gives 360 + 360 = 720
			// minutes, 12:00, and one of 18000 gives 1080 + 360 = 1440, wrapping to 00:00, half a
			// day apart.
			helper.assertTrue(farEast.equals("00:00"), "half a planet east the taskbar reads " + farEast);
		} finally {
			delete(server, planet);
		}
		helper.succeed();
	}

	/** Start the desktop where the machine stands and read the clock out of its own stream. */
	private static String taskbar(final ServerLevel level, final BlockPos pos) {
		var kernel = new Kernel(new Standing(level, pos));
		kernel.setPowered(true);
		// Gives the boot up to 80 ticks. Unlike program, it does not check for RUNNING afterwards
		// and relies on encode returning data.
		for (var i = 0; i < 80 && kernel.state() != Kernel.State.RUNNING; i++) {
			kernel.tick();
		}
		var update = DesktopSync.encode(kernel, new DesktopSync.Viewer());
		if (update == null) {
			throw new IllegalStateException("the desktop sent nothing");
		}
		try (var in = new DataInputStream(new ByteArrayInputStream(update))) {
			// These reads skip the fields written before the time, in the order DesktopSync.encode
			// writes them, so any change to that layout must be matched here.
			in.readByte();
			in.readFloat();
			in.readFloat();
			in.readFloat();
			in.readBoolean();
			in.readFloat();
			var time = in.readLong();
			// Maps a 24000-tick day onto 1440 minutes and shifts by 360, so tick 0 reads 06:00.
			// The modulo first keeps multi-day times within one day.
			var minutes = (time % 24000L * 1440L / 24000L + 360L) % 1440L;
			var shown = String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
			// And the clock inside the machine says the very same thing.
			var clock = com.melnevex.core.time.DayClock.hhmm(DesktopSync.clock(kernel.machine()));
			// The header's time and the machine's own clock must agree, or the test fails here
			// instead of returning either.
			if (!shown.equals(clock)) {
				throw new IllegalStateException("the header's " + shown + " is not the clock's " + clock);
			}
			return shown;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null after reporting failure through the helper, and callers return at once on null
	 * without touching the server.
	 */
	private static @Nullable Identifier makePlanet(final GameTestHelper helper, final String name) {
		var maker = WorldMaker.get().orElse(null);
		if (maker == null) {
			helper.fail("no world maker is installed (Hard Hoof Portals makes the planets)");
			return null;
		}
		var made = maker.create(
				helper.getLevel().getServer(),
				new WorldMaker.Request(name, 128, "flat", "temperate", 0, 20260925L));
		if (!made.ok()) {
			helper.fail("the planet was not made: " + made.problem());
			return null;
		}
		return made.value().orElseThrow().id();
	}

	private static void delete(final MinecraftServer server, final Identifier planet) {
		server.getCommands().performPrefixedCommand(
				server.createCommandSourceStack().withSuppressedOutput(),
				"hardhoofportals delete " + planet);
	}

	private static void run(
			final MinecraftServer server,
			final Identifier planet,
			final BlockPos pos,
			final String command) {
		// Runs the command as if at pos in the planet's dimension, so relative coordinates such as
		// ~ ~ ~ resolve there. Output is suppressed and the result is not checked.
		server.getCommands().performPrefixedCommand(
				server.createCommandSourceStack().withSuppressedOutput(),
				String.format(Locale.ROOT, "execute in %s positioned %d %d %d run %s",
						planet, pos.getX(), pos.getY(), pos.getZ(), command));
	}

	private static String program(final ServerLevel level, final BlockPos pos) {
		var kernel = new Kernel(new Standing(level, pos));
		kernel.setPowered(true);
		for (var i = 0; i < 80 && kernel.state() != Kernel.State.RUNNING; i++) {
			kernel.tick();
		}
		if (kernel.state() != Kernel.State.RUNNING) {
			throw new IllegalStateException("the computer did not start: " + String.join("; ", kernel.log()));
		}
		// The script is saved to the disk before it is launched. Completion is detected only by
		// /t.txt appearing, so the script must write that file last.
		kernel.vfs().write("/t.volt", PROGRAM);
		kernel.launch("/t.volt", List.of());
		// Polls for at most 20 ticks. A script that fails or runs longer leaves no file, and the
		// log is reported.
		for (var i = 0; i < 20 && !kernel.vfs().exists("/t.txt"); i++) {
			kernel.tick();
		}
		var out = kernel.vfs().exists("/t.txt") ? kernel.vfs().read("/t.txt") : null;
		if (out == null) {
			throw new IllegalStateException("the program wrote nothing: " + String.join("; ", kernel.log()));
		}
		return out;
	}

	/** A powered machine standing in the level, with an empty disk bay. */
	private static final class Standing implements Machine {

		private final ServerLevel level;
		private final BlockPos pos;
		private DiskFilesystem flash;
		/**
		 * One bay, empty (null) until setMedia fills it. Any bay index other than 0 throws.
		 */
		private final DiskFilesystem[] bays;

		Standing(ServerLevel level, BlockPos pos) {
			this.level = level;
			this.pos = pos;
			// The flash starts out holding the /etc/setup.done marker before the kernel first
			// boots.
			this.flash = new DiskFilesystem(16_000).write("/etc/setup.done", "skipped\n").fs();
			this.bays = new DiskFilesystem[1];
		}

		@Override
		public DiskFilesystem internal() {
			return flash;
		}

		@Override
		public void setInternal(DiskFilesystem fs) {
			this.flash = fs;
		}

		@Override
		public int bays() {
			return bays.length;
		}

		@Override
		public DiskFilesystem media(int bay) {
			return bays[bay];
		}

		@Override
		public void setMedia(int bay, DiskFilesystem fs) {
			bays[bay] = fs;
		}

		@Override
		public String mediaKind(int bay) {
			return "Floppy disk";
		}

		@Override
		public long dayTime() {
			// Time comes from the overworld clock, not the planet, so the taskbar test reads local
			// time derived from that one shared clock.
			return level.getOverworldClockTime();
		}

		@Override
		public double watts() {
			return 1;
		}

		@Override
		public long storedMillijoules() {
			return 48_000L;
		}

		@Override
		public long capacityMillijoules() {
			return 48_000L;
		}

		@Override
		public boolean supplied() {
			return true;
		}

		@Override
		public void switchOff() {
		}

		@Override
		public Sky sky() {
			// The sky is read at the machine's position and current time each call, so the weather
			// spawned before launch is visible to the script.
			return WorldProbe.sky(level, pos, dayTime());
		}

		@Override
		public @Nullable Place place() {
			return new Place(level, pos);
		}
	}
}
