/*
 * Registers four game tests that build terminals, data cable and a battery bank in force-loaded
 * chunks far from spawn, boot each terminal's kernel and run small programs on it. Each test then
 * releases and unloads one chunk so its computer runs detached. Helpers turn a test number and
 * chunk index into block positions, force or release chunks, place charged terminals and cable,
 * and print kernel or network-card state as one comparable line. Both registration handlers walk
 * the same ordered case map, so each case gets a test function and a test under one id. Each test
 * keeps its own reference to the detached HostedTerminal taken before the unload, because host()
 * reaches it only through a loaded block entity, and ends by clearing its blocks and releasing its
 * chunks.
 */
package com.melnevex.tech.gametest.host;

import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.bus.DataCableBlock;
import com.melnevex.tech.computer.host.Hosted;
import com.melnevex.tech.computer.host.HostedTerminal;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.logistics.PipeSide;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * End-to-end tests of computers that keep running while their chunks are unloaded:
 * terminals, network cards on a data cable and a battery bank are built in a live
 * server, then the chunks are unloaded out from under them and the results are
 * compared with a loaded twin or with what was saved.
 *
 * <p>Everything is far out from spawn, in chunks around {@code X 24000}, and each
 * test uses its own row of chunks. Each case registers its own test-function id
 * under a shared namespace.
 */
@EventBusSubscriber(modid = "melnevex_tech")
public final class HostGameTests {
    /**
     * The environment, every test id and every test-function id use this namespace; the subscriber
     * itself listens under the mod id.
     */
    private static final String NAMESPACE = "melnevex_tech_host";
    private static final Identifier ENVIRONMENT =
            Identifier.fromNamespaceAndPath(NAMESPACE, "server");
    /**
     * The tests place everything themselves at absolute positions from far(...), so the structure
     * they are handed is only this empty one.
     */
    private static final Identifier EMPTY_STRUCTURE =
            Identifier.withDefaultNamespace("empty");

    /** Far out from spawn. */
    private static final int FAR = 24_000;
    /**
     * Every terminal, cable and battery sits at this height.
     */
    private static final int Y = 100;

    /** Chunks between a test's two machines. */
    static final int APART = 16;

    /** How long the first test leaves its twin running headless. */
    static final int HEADLESS_TICKS = 200;

    /** A test's row of chunks: {@code (test, chunk-in-line)} to a corner block. */
    static BlockPos far(int test, int chunk) {
        // A chunk index steps X by APART blocks, which is one chunk, and a test number steps Z by
        // 512 blocks (32 chunks). 24000 is a multiple of 16, so every result is a chunk corner.
        // Example: far(2, 16) is (24256, 100, 25024), chunk (1516, 1564).
        return new BlockPos(FAR + chunk * APART, Y, FAR + test * 512);
    }

    /** Force or release the chunks {@code fromChunk..toChunk} of a test's row. */
    static void forceRow(ServerLevel level, int test, int fromChunk, int toChunk, boolean on) {
        // Both ends are inclusive, so forceRow(level, 2, 0, APART, on) touches 17 chunks.
        for (int c = fromChunk; c <= toChunk; c++) {
            force(level, far(test, c), on);
        }
    }

    /** Let the unloads happen now, not on a later tick the test's clock would miss. */
    static void unloadNow(ServerLevel level) {
        // Runs the chunk source's tick right away with a time budget that never runs out and
        // without ticking chunk contents. Callers do this inside thenWaitUntil, so it repeats each
        // tick until the chunk is gone or the case's 1200-tick limit fails the test.
        level.getChunkSource().tick(() -> true, false);
    }

    /** What a chunk is forced as, for the failure message when it is not unloaded. */
    static String why(ServerLevel level, BlockPos pos) {
        // Block coordinates shift right by 4 to give chunk coordinates; newlines in the debug data
        // are flattened so the failure message stays on one line.
        return "max level " + ChunkLevel.MAX_LEVEL
                + ", chunk level "
                + level.getChunkSource()
                        .getChunkDebugData(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4))
                        .replace("\n", " ");
    }

    /** Force a chunk loaded and load it now, or release it. */
    static void force(ServerLevel level, BlockPos pos, boolean on) {
        // Forcing only marks the chunk; the getChunk call below loads it at once so blocks can be
        // placed right after. Releasing does not unload on the spot, which is why tests follow it
        // with unloadNow.
        level.setChunkForced(pos.getX() >> 4, pos.getZ() >> 4, on);
        if (on) {
            level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        }
    }

    /** Put a charged terminal with a set-up disk - and a network card, when asked - at a position. */
    static TerminalBlockEntity terminal(ServerLevel level, BlockPos pos, boolean card) {
        // Flag 3 sends a block update and notifies clients. The block entity is read back and cast
        // straight away, so the chunk must already be loaded, as force makes it.
        level.setBlock(pos, ComputerContent.TERMINAL.get()
                .defaultBlockState().setValue(TerminalBlock.FACING, Direction.NORTH), 3);
        var t = (TerminalBlockEntity) level.getBlockEntity(pos);
        // Slot 5 takes the network card; only the frame test asks for one.
        if (card) {
            t.setItem(5, new ItemStack(
                    PartsContent.NETWORK_CARD.get()));
        }
        var h = t.host();
        // 48,000 millijoules, that is 48 J, go straight into the host's energy store before it
        // boots.
        h.energy().setStoredMillijoules(48_000);
        // The disk from setUpFlash becomes the machine's internal drive, with the setup marker
        // already written.
        h.machine().setInternal(setUpFlash());
        return t;
    }

    /** A disk with the OS's first-boot setup marked as skipped. */
    static DiskFilesystem setUpFlash() {
        // write returns an object whose fs() hands back the filesystem, so one expression both
        // builds and fills the disk.
        return new DiskFilesystem(8000).write("/etc/setup.done", "skipped\n").fs();
    }

    /**
     * Looks up the block entity on every call, so it works only while the chunk at pos is loaded;
     * tests keep their own reference for the detached case.
     */
    static HostedTerminal host(ServerLevel level, BlockPos pos) {
        return ((TerminalBlockEntity) level.getBlockEntity(pos)).host();
    }

    static boolean running(HostedTerminal h) {
        // Both must hold: a RUNNING kernel that has not joined the registry does not count as
        // booted.
        return KernelRegistry.joined(h)
                && h.kernel().state() == Kernel.State.RUNNING;
    }

    /** Write a program into a terminal's own OS and run it. */
    static void launch(HostedTerminal h, String path, String source) {
        // The source goes into the kernel's own VFS first; launch then runs that path with no
        // arguments.
        h.kernel().vfs().write(path, source);
        h.kernel().launch(path, List.of());
    }

    /** The flash as the machine sees it: a missing file reads as the empty string. */
    static String read(HostedTerminal h, String path) {
        // Reads h.flash(), not the kernel VFS that launch writes to; the tests expect files
        // written by programs through fs.write to show up here.
        var text = h.flash().read(path);
        return text == null ? "" : text;
    }

    /**
     * Everything that is supposed to match, on one line: the kernel's vitals and
     * the file the test reads.
     */
    static String state(HostedTerminal h, String file) {
        // Locale.ROOT keeps number formatting the same on every server. trace prints as 16
        // zero-padded hex digits, and the file text is stripped so a trailing newline cannot break
        // a match. Any difference in state, ticks, trace, instruction count, idle ticks, energy or
        // file content makes two lines unequal.
        var k = h.kernel();
        return String.format(Locale.ROOT, "%s ticks=%d trace=%016x instructions=%d idle=%d energy=%d %s=%s",
                k.state(), k.ticks(), k.trace(), k.instructions(), k.idleTicks(),
                h.energy().storedMillijoules(), file, read(h, file).strip());
    }

    /**
     * Each card's address, counters, attachment and links, for the failure message
     * of a test that has to wait for a frame.
     */
    static String cards(HostedTerminal h) {
        // Cards are appended one after another with no separator; each card's linked peers follow
        // as "-> id" entries.
        var out = new StringBuilder();
        for (var nic : h.machine().nics()) {
            out.append(nic.address())
                    .append(" sent ").append(nic.sent())
                    .append(" got ").append(nic.received())
                    .append(" dropped ").append(nic.dropped())
                    .append(" online ").append(nic.online())
                    .append(" attached ").append(nic.owner().attached());
            // A card whose links() is null gets only its counters and flags.
            if (nic.links() != null) {
                for (var other : nic.links().of(nic)) {
                    out.append(" -> ").append(other.id());
                }
            }
        }
        return out.toString();
    }

    /** A test body and the most ticks it may take. */
    private record Case(Consumer<GameTestHelper> function, int maxTicks) {}

    /**
     * Insertion order fixes the order in which both handlers register the cases; each key becomes
     * the path of both the test-function id and the test id.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        // Every case gets 1200 ticks, about a minute at the normal rate, and that bounds all of
        // its thenWaitUntil retries.
        CASES.put("headless_twin_matches_loaded", new Case(
                HostGameTests::headlessTwinMatchesLoaded, 1200));
        CASES.put("restart_resumes_program", new Case(
                HostGameTests::restartResumesProgram, 1200));
        CASES.put("frame_crosses_loaded_and_unloaded", new Case(
                HostGameTests::frameCrossesLoadedAndUnloaded, 1200));
        CASES.put("offline_is_the_same_for_every_caller", new Case(
                HostGameTests::offlineIsTheSameForEveryCaller, 1200));
    }

    private HostGameTests() {}

    /**
     * Runs for each registry's RegisterEvent, but event.register with the TEST_FUNCTION key calls
     * the lambda only for that registry; each body is bound to NAMESPACE:name.
     */
    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        event.register(Registries.TEST_FUNCTION, helper ->
                CASES.forEach((name, test) -> helper.register(functionId(name), test.function())));
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        // An AllOf environment built with no arguments, registered under ENVIRONMENT and shared by
        // every test.
        var environment = event.registerEnvironment(ENVIRONMENT, new TestEnvironmentDefinition.AllOf());
        // Each test refers to the function registered under the same id; TestData gets the shared
        // environment, the empty structure, the case's tick limit, zero setup ticks, required set
        // to true and no rotation.
        CASES.forEach((name, test) -> event.registerTest(
                Identifier.fromNamespaceAndPath(NAMESPACE, name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, functionId(name)),
                        new TestData(environment, EMPTY_STRUCTURE, test.maxTicks(), 0, true,
                                Rotation.NONE))));
    }

    /**
     * Test ids and function ids are built the same way, so the two registrations line up by name.
     */
    private static Identifier functionId(String name) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, name);
    }

    /** Writes a rising count to {@code /count.txt} every quarter second. */
    static final String COUNTER = """
            let n = 0
            while true {
              n += 1
              fs.write("/count.txt", str(n))
              sleep(0.25)
            }
            """;

    /** Writes whether the battery bank answered, or the error it gave, to {@code /answer.txt}. */
    static final String ASK_BATTERY = """
            let d = dev.find("battery_bank")
            if d == null { fs.write("/answer.txt", "not listed") } else {
              try {
                dev.call(d, "status")
                fs.write("/answer.txt", "answered")
              } catch e {
                fs.write("/answer.txt", str(e))
              }
            }
            """;

    /**
     * Two terminals start together: A stays loaded as the control, B is unloaded for
     * HEADLESS_TICKS and then reloaded, and the two must print the same state line.
     */
    private static void headlessTwinMatchesLoaded(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos a = far(0, 0);
        BlockPos b = far(0, APART);
        // Both chunks are forced and loaded before terminal(), because it reads the block entity
        // back at once.
        force(level, a, true);
        force(level, b, true);
        terminal(level, a, false);
        terminal(level, b, false);

        // One-slot arrays let the sequence lambdas share values that earlier steps set.
        var hb = new HostedTerminal[1];
        var unloadedAt = new long[1];

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(running(host(level, a)) && running(host(level, b)),
                        "the twins have not booted"))

                // The same counting program on each.
                .thenExecute(() -> {
                    // Launching on the same tick keeps the twins identical only if their kernels
                    // booted with equal tick counts.
                    helper.assertTrue(host(level, a).kernel().ticks()
                                    == host(level, b).kernel().ticks(),
                            "the twins did not boot in step");
                    launch(host(level, a), "/count.volt", COUNTER);
                    launch(host(level, b), "/count.volt", COUNTER);
                })
                .thenIdle(40)

                .thenExecute(() -> {
                    // The reference is taken while the chunk is still loaded; after the unload
                    // host(level, b) would have no block entity to read.
                    hb[0] = host(level, b);
                    force(level, b, false);
                })

                .thenWaitUntil(() -> {
                    unloadNow(level);
                    // Detached alone is not enough; the chunk must also be gone from the level.
                    helper.assertTrue(hb[0].detached() && !level.isLoaded(b),
                            "the second twin's chunk has not unloaded: " + why(level, b));
                })

                // Let the second twin run headless for a while.
                .thenExecute(() -> unloadedAt[0] = hb[0].kernel().ticks())
                .thenIdle(HEADLESS_TICKS)
                .thenExecute(() -> {
                    HostedTerminal h = hb[0];
                    helper.assertTrue(!h.loaded(), "the chunk loaded again by itself");
                    // The kernel's ticks must have grown by at least HEADLESS_TICKS - 1, that is
                    // 199, since the unload, or skippedTicks must be positive; the next check then
                    // requires skipped ticks in any case.
                    helper.assertTrue(h.kernel().ticks() - unloadedAt[0] >= HEADLESS_TICKS - 1
                                    || h.skippedTicks() > 0,
                            "the headless twin did not keep time: " + state(h, "/count.txt"));
                    // The sleeping program should let the headless twin skip ticks.
                    helper.assertTrue(h.skippedTicks() > 0,
                            "the headless twin never slept between counts");
                    // Forcing reloads B's chunk; the following wait passes once the detached host
                    // reports loaded.
                    force(level, b, true);
                })

                // ...and its block only comes back holding the same.
                .thenWaitUntil(() ->
                        helper.assertTrue(hb[0].loaded(), "the second twin's block has not taken it back"))
                .thenIdle(40)

                .thenExecute(() -> {
                    HostedTerminal ha = host(level, a);
                    HostedTerminal h = host(level, b);
                    // Reference equality: the block entity must hand back the very object that ran
                    // headless.
                    helper.assertTrue(h == hb[0],
                            "the reloaded block made a new computer instead of showing the one that ran on");
                    String loaded = state(ha, "/count.txt");
                    String headless = state(h, "/count.txt");
                    // Every field of the state line must match, energy and the count file
                    // included, so any drift during the headless stretch shows up.
                    helper.assertTrue(loaded.equals(headless),
                            "the twins differ:\n  loaded   " + loaded
                                    + "\n  headless " + headless);
                    // A count above 40 shows the program kept writing across the unload, not just
                    // that both twins stopped in the same place.
                    helper.assertTrue(Integer.parseInt(read(h, "/count.txt").strip()) > 40,
                            "the count did not go on: " + headless);
                    // Both terminals are removed while their chunks are still forced, then
                    // released.
                    release(level, a, b);
                })

                .thenSucceed();
    }

    /**
     * B is unloaded, its whole state is sent through the registry's save form while detached, and
     * the restored object must match the snapshot, still run its program and, after reloading,
     * match A.
     */
    private static void restartResumesProgram(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos a = far(1, 0);
        BlockPos b = far(1, APART);
        force(level, a, true);
        force(level, b, true);
        terminal(level, a, false);
        terminal(level, b, false);

        var before = new HostedTerminal[1];
        // Typed as Hosted to hold what roundTrip returns; it is cast to HostedTerminal where
        // needed.
        var after = new Hosted[1];
        var saved = new String[1];

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(running(host(level, a)) && running(host(level, b)),
                        "the twins have not booted"))
                .thenExecute(() -> {
                    launch(host(level, a), "/count.volt", COUNTER);
                    launch(host(level, b), "/count.volt", COUNTER);
                })
                .thenIdle(50)
                .thenExecute(() -> {
                    before[0] = host(level, b);
                    force(level, b, false);
                })
                .thenWaitUntil(() -> {
                    unloadNow(level);
                    helper.assertTrue(before[0].detached(), "the chunk has not unloaded: " + why(level, b));
                })
                .thenIdle(30)

                // The whole state goes through the save form and comes back.
                .thenExecute(() -> {
                    var registry = KernelRegistry.of(level.getServer());
                    // settle runs before the snapshot, so the saved line and the round trip start
                    // from the same point.
                    before[0].settle();
                    saved[0] = state(before[0], "/count.txt");
                    // roundTrip takes the registry key and returns the host rebuilt from its save
                    // form; the next check requires a different object.
                    after[0] = registry.roundTrip(before[0].key());
                    var restored = (HostedTerminal) after[0];
                    helper.assertTrue(restored != before[0],
                            "the round trip kept the same object");
                    // The restored state line must equal the saved one exactly, before any more
                    // ticks pass.
                    helper.assertTrue(state(restored, "/count.txt").equals(saved[0]),
                            "restored differs from what was saved:\n  saved    " + saved[0]
                                    + "\n  restored " + state(restored, "/count.txt"));
                    // The program launched from /count.volt must come back as a process named
                    // count.
                    helper.assertTrue(restored.kernel().processes().stream()
                                    .anyMatch(p -> p.name().equals("count")),
                            "the counting program did not come back");
                })

                .thenIdle(30)
                .thenExecute(() -> force(level, b, true))
                .thenWaitUntil(() -> helper.assertTrue(after[0].loaded(), "the block has not taken the restored computer"))
                .thenIdle(40)

                .thenExecute(() -> {
                    HostedTerminal ha = host(level, a);
                    HostedTerminal h = host(level, b);
                    // The reloaded block must show the restored object, not the one from before
                    // the round trip.
                    helper.assertTrue(h == after[0],
                            "the block did not show the restored computer");
                    String control = state(ha, "/count.txt");
                    String restored = state(h, "/count.txt");
                    // After 30 more headless ticks and 40 loaded ones, the restored twin must
                    // still match the control A.
                    helper.assertTrue(control.equals(restored),
                            "the restored twin differs:\n  control  " + control
                                    + "\n  restored " + restored);
                    release(level, a, b);
                })
                .thenSucceed();
    }

    /**
     * A row of data cable between two blocks on the same line along X: the cables
     * join each other, and the ends face the blocks beside them.
     */
    static void cable(ServerLevel level, BlockPos from, BlockPos to) {
        // Only blocks strictly between the two ends get cable, at from's Y and Z, so this works
        // only along +X; with to.getX() at most from.getX() + 1 nothing is placed.
        for (int x = from.getX() + 1; x < to.getX(); x++) {
            BlockPos at = new BlockPos(x, from.getY(), from.getZ());
            BlockState s = ComputerContent.DATA_CABLE_1.get()
                    .defaultBlockState();
            // Every side starts as NONE and only west and east are set, so the cable runs straight
            // along X.
            for (Direction d : Direction.values()) {
                PipeSide side = PipeSide.NONE;
                if (d == Direction.WEST) {
                    // The first segment's west face meets the from block, the last segment's east
                    // face meets the to block, and inner faces join the next cable. Example: from
                    // x 24015 to x 24257 lays cable on 24016..24256; a single segment gets BLOCK
                    // on both sides.
                    side = x == from.getX() + 1 ? PipeSide.BLOCK : PipeSide.PIPE;
                }
                if (d == Direction.EAST) {
                    side = x == to.getX() - 1 ? PipeSide.BLOCK : PipeSide.PIPE;
                }
                s = s.setValue(DataCableBlock.SIDES.get(d), side);
            }
            // Flag 2 only notifies clients, without flag 1's block update to neighbours.
            level.setBlock(at, s, 2);
        }
    }

    /**
     * A loaded terminal A sends a frame over cable to terminal B while B's chunks are unloaded,
     * waits for B's echo, and checks after reloading that B kept what it got.
     */
    private static void frameCrossesLoadedAndUnloaded(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Two Terminals with network cards at either end of a row of chunks, joined by cable.
        BlockPos chunkA = far(2, 0);
        BlockPos chunkB = far(2, APART);
        // A is the last block of row chunk 0 (x 24015) and B is one block into chunk 16 (x 24257),
        // so every cable segment lies in chunks 1 to 16.
        BlockPos a = chunkA.offset(15, 0, 0);
        // The last cable segment, at the corner of chunk 16; the unload check looks at this block.
        BlockPos cable = chunkB;
        BlockPos b = chunkB.offset(1, 0, 0);
        // The whole row is loaded while the cable is laid.
        forceRow(level, 2, 0, APART, true);
        terminal(level, a, true);
        terminal(level, b, true);
        cable(level, a, b);

        var hb = new HostedTerminal[1];

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(running(host(level, a)) && running(host(level, b)),
                        "the Terminals have not booted"))

                // B hears; A speaks.
                .thenExecute(() -> {
                    launch(host(level, b), "/echo.volt",
                            "net.address(1, \"10.0.0.2\")\nnet.listen(7000)\n"
                                    + "while true {\n  let e = event.wait()\n  if e.type == \"net\" {\n"
                                    + "    fs.write(\"/got.txt\", e.data)\n"
                                    + "    net.send({to: e.from, port: 8, data: \"echo \" + e.data})\n"
                                    + "  }\n}\n");
                    launch(host(level, a), "/listen.volt",
                            "net.address(1, \"10.0.0.1\")\nnet.listen(8)\n"
                                    + "while true {\n  let e = event.wait()\n"
                                    + "  if e.type == \"net\" { fs.write(\"/reply.txt\", e.data) }\n}\n");
                })
                .thenIdle(45)

                .thenExecute(() -> {
                    hb[0] = host(level, b);
                    // Chunk 0 stays forced, so only A remains loaded; B and all of the cable are
                    // released.
                    forceRow(level, 2, 1, APART, false);
                })

                .thenWaitUntil(() -> {
                    unloadNow(level);
                    // The cable position is checked to prove chunk 16 is gone.
                    helper.assertTrue(hb[0].detached() && !level.isLoaded(cable),
                            "the far chunk has not unloaded: " + why(level, b));
                })

                // The loaded A sends to the headless B and waits for its echo.
                .thenIdle(25)
                .thenExecute(() -> {
                    // from_port 8 is where B's echo returns, the port A's listener uses.
                    launch(host(level, a), "/send.volt",
                            "net.send({to: \"10.0.0.2\", port: 7000, from_port: 8, data: \"hello\"})\n");
                })
                .thenWaitUntil(() -> helper.assertTrue(read(host(level, a), "/reply.txt").equals("echo hello"),
                        "no answer from the headless Terminal; it got \""
                                + read(hb[0], "/got.txt") + "\"; "
                                + cards(host(level, a)) + " / " + cards(hb[0]) + "; its log: "
                                + String.join(" | ", hb[0].kernel().log())
                                + "; the sender's log: " + String.join(" | ", host(level, a).kernel().log())
                                + "; the sender runs "
                                + host(level, a).kernel().processes().stream()
                                        .map(p -> p.name() + ":" + p.state()).toList()
                                + " reply=" + read(host(level, a), "/reply.txt")))
                .thenExecute(() -> {
                    // The exchange must not have pulled B's chunk back in.
                    helper.assertTrue(!hb[0].loaded(),
                            "the headless Terminal's chunk loaded during the exchange");
                    helper.assertTrue(read(hb[0], "/got.txt").equals("hello"),
                            "the headless Terminal did not keep what it got");
                    // Load B's chunk again.
                    force(level, chunkB, true);
                })
                .thenWaitUntil(() -> helper.assertTrue(hb[0].loaded(),
                        "the second Terminal's block has not taken it back"))
                .thenExecute(() -> {
                    // Both the object's identity and the saved file are checked after the reload.
                    helper.assertTrue(host(level, b) == hb[0] &&
                            read(host(level, b), "/got.txt").equals("hello"),
                            "the reloaded Terminal lost what it got while headless");
                    // release frees the chunks of A and B; forceRow then releases chunks 0 to 16,
                    // including those already released.
                    release(level, a, b);
                    forceRow(level, 2, 0, APART, false);
                })
                .thenSucceed();
    }

    /**
     * A battery bank sits in the far chunk, cabled from A, with B right beside it. Both terminals
     * must reach it while loaded, and once its chunk is unloaded, the loaded A and the headless B
     * must get the same offline error.
     */
    private static void offlineIsTheSameForEveryCaller(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos chunkA = far(3, 0);
        BlockPos chunkB = far(3, APART);
        BlockPos a = chunkA.offset(15, 0, 0);
        // The battery sits in the far chunk, beside the second Terminal.
        BlockPos battery = chunkB.offset(1, 0, 0);
        // B is the block east of the battery and has no cable of its own.
        BlockPos b = chunkB.offset(2, 0, 0);
        forceRow(level, 3, 0, APART, true);
        terminal(level, a, false);
        terminal(level, b, false);
        level.setBlock(battery, ElectricityContent.BATTERY_BANK_1.get()
                .defaultBlockState(), 3);
        // Cable runs from A only as far as the battery.
        cable(level, a, battery);

        var hb = new HostedTerminal[1];

        helper.startSequence()
                // Loaded, the battery is reachable.
                .thenWaitUntil(() -> helper.assertTrue(running(host(level, a)) && running(host(level, b)),
                        "the Terminals have not booted"))
                .thenIdle(45)
                .thenExecute(() -> {
                    // Both ask at once; a program writes answered only when dev.call returns
                    // without throwing.
                    launch(host(level, a), "/ask.volt", ASK_BATTERY);
                    launch(host(level, b), "/ask.volt", ASK_BATTERY);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        read(host(level, a), "/answer.txt").equals("answered")
                                && read(host(level, b), "/answer.txt").equals("answered"),
                        "the battery did not answer while loaded: "
                                + read(host(level, a), "/answer.txt") + " / " + read(host(level, b), "/answer.txt")))

                .thenExecute(() -> {
                    hb[0] = host(level, b);
                    // Same split as in the frame test: chunk 0 and A stay loaded, the battery and
                    // B go.
                    forceRow(level, 3, 1, APART, false);
                })
                .thenWaitUntil(() -> {
                    unloadNow(level);
                    helper.assertTrue(hb[0].detached() && !level.isLoaded(battery),
                            "the far chunk has not unloaded: " + why(level, b));
                })
                .thenIdle(25)

                // Unloaded, both the loaded and the headless Terminal should be told it is offline.
                .thenExecute(() -> {
                    launch(host(level, a), "/ask.volt", ASK_BATTERY);
                    // hb[0] is needed here because B's block entity is gone while its chunk is
                    // unloaded.
                    launch(hb[0], "/ask.volt", ASK_BATTERY);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        read(host(level, a), "/answer.txt").startsWith("offline")
                                && read(hb[0], "/answer.txt").startsWith("offline"),
                        "not offline: loaded says \"" + read(host(level, a), "/answer.txt")
                                + "\", headless says \"" + read(hb[0], "/answer.txt") + "\""))

                .thenExecute(() -> {
                    String loaded = read(host(level, a), "/answer.txt");
                    String headless = read(hb[0], "/answer.txt");
                    // Both answers start with offline; the full strings must also match, so the
                    // two callers see the same error text.
                    helper.assertTrue(loaded.equals(headless),
                            "the answers differ: \"" + loaded + "\" and \"" + headless + "\"");
                    // Asking must not have loaded the battery's chunk.
                    helper.assertTrue(!hb[0].loaded() && !level.isLoaded(battery),
                            "asking loaded the battery's chunk");
                    // Reloads chunk 16 so the battery can be removed while its chunk is loaded.
                    force(level, chunkB, true);
                })
                .thenWaitUntil(() -> helper.assertTrue(hb[0].loaded(),
                        "the second Terminal's block has not taken it back"))
                .thenExecute(() -> {
                    // The battery is not among the positions release clears, so it is removed here
                    // first.
                    level.setBlock(battery, Blocks.AIR.defaultBlockState(), 3);
                    release(level, a, b);
                    forceRow(level, 3, 0, APART, false);
                })
                .thenSucceed();
    }

    /** Remove a test's terminals and release their chunks. */
    static void release(ServerLevel level, BlockPos... terminals) {
        for (BlockPos pos : terminals) {
            // Remove the block while its chunk is still loaded, then release the chunk.
            if (level.isLoaded(pos)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
            // The chunk is released whether or not the block was there to remove.
            force(level, pos, false);
        }
    }
}
