/*
 * Drives placed terminals end to end on one launcher. Helpers place a terminal and power it until
 * its kernel runs, open its menu with a block use, and send ComputerInputPayload events as its
 * screen would; they tick while offering power before every tick. typed() opens the ROM's Terminal
 * app, enters lines and returns the first window's tty text. The tests check that text, the files
 * programs write to the kernel's vfs, and ComputerSyncPayload frames taken from
 * PacketDistributor.SENT and replayed into a DesktopModel. Other tests wire the terminal to a
 * gateway, an item controller or a second terminal, or make a world to read the weather and the
 * clocks.
 */
package com.melnevex.tech.computer;

import com.melnevex.PlayerUse;
import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.core.world.WorldMaker;
import com.melnevex.tech.computer.client.DesktopModel;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Tty;
import com.melnevex.tech.computer.kernel.Window;
import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.logistics.ItemControllerBlockEntity;
import com.melnevex.tech.logistics.ItemTankBlockEntity;
import com.melnevex.tech.logistics.LogisticsContent;
import com.melnevex.tech.reality.GatewayBlockEntity;
import com.melnevex.tech.reality.RealityContent;
import com.melnevex.tech.research.ResearchBundles;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A placed, powered terminal: input from its open screen reaches the kernel, which runs the program through its syscalls, and its ROM's Terminal app runs what is typed into it. */
class TerminalInputLaunchTest {

    /** Powers the terminal and steps the launcher {@code ticks} times, or until {@code done}. */
    private static void run(Launcher launcher, TerminalBlockEntity terminal, int ticks, BooleanSupplier done) {
        // done is checked before each tick, so a condition that already holds costs no tick;
        // running out of ticks ends the loop without failing, which leaves the assertion to the
        // caller.
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
            // Power is offered before every single tick rather than once, so the terminal is fed
            // on each tick it runs.
            terminal.acceptElectricity(new ElectricSupply(24_000, 1_000, 24_000, false));
            launcher.tick(1);
        }
    }

    /** A terminal placed at {@code pos} and powered until its kernel runs. */
    private static TerminalBlockEntity running(Launcher launcher, ServerLevel level, BlockPos pos) {
        level.setBlock(pos, ComputerContent.TERMINAL.get().defaultBlockState(), 3);
        TerminalBlockEntity terminal = (TerminalBlockEntity) level.getBlockEntity(pos);
        // The kernel gets up to 60 ticks to boot; if it never reaches RUNNING, the assertion
        // prints the kernel log.
        run(launcher, terminal, 60, () -> terminal.kernel().state() == Kernel.State.RUNNING);
        assertEquals(Kernel.State.RUNNING, terminal.kernel().state(), String.join("; ", terminal.kernel().log()));
        return terminal;
    }

    /** Sends an input event to the server as the terminal's screen {@code containerId} sends it. */
    private static void send(int containerId, byte[] event) {
        // The payload names the container id of the screen it came from; the first test shows that
        // input carrying another id starts nothing.
        ClientPacketDistributor.sendToServer(new ComputerInputPayload(containerId, event));
    }

    /** The terminal's menu, opened as the player opens it: an empty-handed use of the block. */
    private static TerminalMenu opened(ServerPlayer player, TerminalBlockEntity terminal) {
        BlockPos pos = terminal.getBlockPos();
        PlayerUse.onTop(player, pos);
        // The cast fails the calling test if the use did not open a TerminalMenu.
        return (TerminalMenu) player.containerMenu;
    }

    /** Closes the terminal's menu and its screen. */
    private static void closed(ServerPlayer player) {
        player.closeContainer();
        // The client screen is cleared too, so no screen is left open into the next step or test.
        Minecraft.getInstance().setScreen(null);
    }

    /** The program opened as the player opens it: through the terminal's screen, closed again after. */
    private static void open(Launcher launcher, TerminalBlockEntity terminal, String path) {
        // The open event is handled while it is sent (the first test sees the process before any
        // tick), so the menu can close at once and the program still runs on later ticks.
        send(opened(launcher.player(), terminal).containerId, ComputerInput.open(path));
        closed(launcher.player());
    }

    /** Opens the ROM's Terminal app from the terminal's screen, types each line into it with enter, and gives what its window shows. */
    private static String typed(Launcher launcher, TerminalBlockEntity terminal, String... lines) {
        ServerPlayer player = launcher.player();
        // The app is found by its name "terminal" among the kernel's apps; orElseThrow fails the
        // test if there is none.
        Kernel.App app = terminal.kernel().apps().stream().filter(a -> a.name().equals("terminal")).findFirst().orElseThrow();
        int id = opened(player, terminal).containerId;
        send(id, ComputerInput.open(app.path()));
        // Ten ticks with no stop condition give the app time to open its window before typing; the
        // same wait after each line lets that command run before the next line is typed.
        run(launcher, terminal, 10, () -> false);
        for (String line : lines) {
            send(id, ComputerInput.type(line));
            send(id, ComputerInput.key("enter", false));
            run(launcher, terminal, 10, () -> false);
        }
        closed(player);
        // Only the first window is read, so this expects the Terminal app's window to be first.
        Window window = terminal.kernel().display().windows().getFirst();
        // Lines are joined with "\n" and no trailing newline, so a waiting prompt ends the text as
        // "\n> ", which is the form the endsWith checks expect.
        return window.tty().lines().stream().map(Tty.Line::text).collect(Collectors.joining("\n"));
    }

    @Test
    void screenInputOpensAProgramOnThePlacedTerminal() {
        Launcher launcher = Launcher.start(true);
        ServerPlayer player = launcher.player();
        TerminalBlockEntity terminal = running(launcher, launcher.server().overworld(), BlockPos.containing(player.getX() + 2, player.getY(), player.getZ()));
        // The program writes "hi " plus the length of a three-element list, so a correct run
        // leaves "hi 3" in /hello.txt.
        terminal.kernel().vfs().write("/hello.volt", "fs.write(\"/hello.txt\", \"hi \" + str(len([1, 2, 3])))");

        TerminalMenu menu = opened(player, terminal);
        // containerId + 1 is not the id of the player's open screen, so the kernel must start no
        // process for this event.
        send(menu.containerId + 1, ComputerInput.open("/hello.volt"));
        assertTrue(terminal.kernel().processes().isEmpty(), "input for another screen is dropped");
        send(menu.containerId, ComputerInput.open("/hello.volt"));
        // Exactly one process exists before any tick, because the open is handled as it arrives.
        assertEquals(1, terminal.kernel().processes().size());
        // Ticking stops as soon as the program's output file exists, with at most 40 ticks.
        run(launcher, terminal, 40, () -> terminal.kernel().vfs().exists("/hello.txt"));
        closed(player);
        assertEquals("hi 3", terminal.kernel().vfs().read("/hello.txt"), String.join("; ", terminal.kernel().log()));
    }

    @Test
    void romTerminalAppRunsTypedProgramsAndTheGateProgram() {
        Launcher launcher = Launcher.start(true);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos pos = BlockPos.containing(player.getX() - 4, player.getY(), player.getZ() + 6);
        TerminalBlockEntity terminal = running(launcher, level, pos);
        Kernel kernel = terminal.kernel();
        // The cable goes directly east and the gateway one block further east, so the terminal
        // reaches the gateway over a single cable block.
        level.setBlock(pos.east(), ComputerContent.DATA_CABLE_1.get().defaultBlockState(), 3);
        level.setBlock(pos.east().east(), RealityContent.GATEWAY.get().defaultBlockState(), 3);
        // input("name? ") waits for a line in the Terminal window; the next typed line, "hoof",
        // answers it and ends up in /ask.txt.
        kernel.vfs().write("/ask.volt", "fs.write(\"/ask.txt\", input(\"name? \"))");

        String shown = typed(launcher, terminal, "/ask.volt", "hoof", "gate list", "gate open nowhere");

        assertEquals("hoof", kernel.vfs().read("/ask.txt"), String.join("; ", kernel.log()));
        // The expected listing is rebuilt from the gateway's own "worlds" call: each entry's n
        // rounded, two spaces, its name and a newline. This way the test does not fix which worlds
        // exist.
        String worlds = ((List<?>) ((GatewayBlockEntity) level.getBlockEntity(pos.east().east())).call("worlds", List.of())).stream()
                .map(w -> (Map<?, ?>) w).map(w -> Math.round((Double) w.get("n")) + "  " + w.get("name") + "\n")
                .collect(Collectors.joining());
        assertTrue(shown.contains("> gate list\n" + worlds + "> gate open nowhere\n"), shown);
        // An unknown world name prints this error, and the app then returns to the prompt.
        assertTrue(shown.endsWith("there is no made world 'nowhere'; gate list shows them\n> "), shown);
    }

    /** A program installed in /bin joins the command list the desktop is sent, summed up by its first comment. */
    @Test
    void aProgramInBinIsListedAsACommand() {
        Launcher launcher = Launcher.start(true);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos pos = BlockPos.containing(player.getX() - 2, player.getY(), player.getZ());
        TerminalBlockEntity terminal = running(launcher, level, pos);
        try {
            terminal.kernel().vfs().write("/install.volt",
                    "fs.mkdir(\"/bin\")\nfs.write(\"/bin/hello.volt\", \"# says hello\\nprint(\\\"hello\\\")\")");
            open(launcher, terminal, "/install.volt");
            // An empty process list means the installer has finished.
            run(launcher, terminal, 60, () -> terminal.kernel().processes().isEmpty());
            // The command takes its name from the file name without ".volt" and its summary from
            // the text after "# ".
            assertTrue(terminal.kernel().commands().contains(new Kernel.Command("hello", "says hello")),
                    terminal.kernel().commands() + "; " + terminal.kernel().log());
        } finally {
            // Cleanup removes only the terminal; the files exist only in that terminal's kernel.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** The frames the terminal's screen is sent, whole at its opening and changes after, decode into the apps, commands, windows and terminal lines the kernel holds. */
    @Test
    void theDesktopSentToTheScreenDecodesAsTheKernelHoldsIt() {
        Launcher launcher = Launcher.start(true);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos pos = BlockPos.containing(player.getX() + 4, player.getY(), player.getZ() - 4);
        TerminalBlockEntity terminal = running(launcher, level, pos);
        Kernel kernel = terminal.kernel();
        try {
            kernel.vfs().write("/install.volt", "fs.mkdir(\"/bin\")\nfs.write(\"/bin/hello.volt\", \"# says hello\\nprint(\\\"hello\\\")\")");
            // The current size of SENT is recorded, so that only frames sent from here on are
            // replayed.
            int from = PacketDistributor.SENT.size();
            String shown = typed(launcher, terminal, "/install.volt", "/bin/hello.volt");
            assertTrue(shown.endsWith("> /bin/hello.volt\nhello\n> ") && kernel.commands().contains(new Kernel.Command("hello", "says hello")), shown);

            DesktopModel desktop = new DesktopModel();
            // SENT is copied before it is sliced, so payloads added later do not change the list
            // being read. Every sync frame in the range is applied in order, whatever its
            // container id.
            for (Object sent : List.copyOf(PacketDistributor.SENT).subList(from, PacketDistributor.SENT.size())) {
                if (sent instanceof ComputerSyncPayload sync) desktop.apply(sync.data());
            }
            // Apps and commands must match the kernel's field by field and in the same order.
            assertEquals(kernel.apps().stream().map(a -> new DesktopModel.App(a.name(), a.path(), a.icon(), a.x(), a.y())).toList(), desktop.apps);
            assertEquals(kernel.commands().stream().map(c -> new DesktopModel.Command(c.name(), c.summary())).toList(), desktop.commands);
            Window window = kernel.display().windows().getFirst();
            // The model must hold exactly one window, with the kernel's first window's id and
            // title.
            assertEquals(List.of(window.id() + " " + window.title()), desktop.windows.stream().map(w -> w.id + " " + w.title).toList());
            // The replayed terminal text must equal what typed() read straight from the kernel's
            // tty.
            assertEquals(shown, String.join("\n", desktop.windows.getFirst().term.text));
        } finally {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** A line typed into the ROM's Terminal app, its echo and what it prints, reach the screen with the frame of the tick they happen in, not with a header up to ten ticks later. */
    @Test
    void aTypedLineReachesTheScreenOnTheNextTick() {
        Launcher launcher = Launcher.start(true);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos pos = BlockPos.containing(player.getX() - 4, player.getY(), player.getZ() - 4);
        TerminalBlockEntity terminal = running(launcher, level, pos);
        Kernel kernel = terminal.kernel();
        try {
            kernel.vfs().write("/hello.volt", "print(\"hello\")");
            // A one-element array lets the lambda move the mark forward, so each check applies
            // only the frames sent since the previous check.
            int[] seen = {PacketDistributor.SENT.size()};
            int id = opened(player, terminal).containerId;
            Kernel.App app = kernel.apps().stream().filter(a -> a.name().equals("terminal")).findFirst().orElseThrow();
            send(id, ComputerInput.open(app.path()));
            run(launcher, terminal, 10, () -> false);
            DesktopModel desktop = new DesktopModel();
            Runnable shownAsHeld = () -> {
                List<Object> sent = List.copyOf(PacketDistributor.SENT);
                // Only frames for this menu's container id are applied.
                for (Object s : sent.subList(seen[0], sent.size())) if (s instanceof ComputerSyncPayload sync && sync.containerId() == id) desktop.apply(sync.data());
                seen[0] = sent.size();
                Tty tty = kernel.display().windows().getFirst().tty();
                assertEquals(tty.input(), desktop.windows.getFirst().term.input);
                assertEquals(tty.lines().stream().map(Tty.Line::text).toList(), desktop.windows.getFirst().term.text, "after tick " + kernel.ticks());
            };
            send(id, ComputerInput.type("/hello.volt"));
            // This is checked with no tick in between, so the model must already match the tty
            // once the typed input has been handled.
            shownAsHeld.run();
            send(id, ComputerInput.key("enter", false));
            shownAsHeld.run();
            // Ten single ticks, each checked; a frame lagging even one tick fails, with the
            // kernel's tick count in the message.
            for (int i = 0; i < 10; i++) {
                run(launcher, terminal, 1, () -> false);
                shownAsHeld.run();
            }
            assertTrue(String.join("\n", desktop.windows.getFirst().term.text).endsWith("> /hello.volt\nhello\n> "), desktop.windows.getFirst().term.text.toString());
        } finally {
            closed(player);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /**
     * Half a planet east of its noon meridian, with a strike 40 blocks north: a program reads the
     * weather, the radar, the strike, and the local time beside the world's own.
     */
    @Test
    void programReadsTheWeatherRadarLightningAndLocalClock() {
        Launcher launcher = Launcher.start(false);
        // A new world is made for this test from a WorldMaker request; the command in finally
        // deletes it whatever the outcome.
        Identifier world = WorldMaker.get().orElseThrow().create(launcher.server(),
                new WorldMaker.Request("volt_sky", 128, "flat", "temperate", 0, 20260925L)).value().orElseThrow().id();
        try {
            ServerLevel level = launcher.server().getLevel(ResourceKey.create(Registries.DIMENSION, world));
            Planet planet = LocalTime.planet(level);
            // x is the planet's reference x plus half its width, and z is half its depth.
            BlockPos pos = new BlockPos(planet.referenceX() + planet.width() / 2, 100, planet.depth() / 2);
            TerminalBlockEntity terminal = running(launcher, level, pos);
            LightningBolt bolt = new LightningBolt(EntityTypes.LIGHTNING_BOLT, level);
            // The bolt stands on the terminal's block centre but 40 lower in z, which is north.
            // The program should therefore see one strike at distance 40 with bearing 0.
            bolt.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5 - 40);
            level.addFreshEntity(bolt);
            terminal.kernel().vfs().write("/sky.volt", """
                    let w = sys.weather()
                    let r = sys.radar(128)
                    let l = sys.lightning()
                    let c = sys.clock()
                    let s = sys.sky()
                    let out = str(w.local) + " " + str(w.wet) + " " + w.trend + " | " + str(len(r.rain)) + " " + str(len(r.storms))
                    out += " | " + str(len(l)) + " " + str(round(l[0].distance)) + " " + str(l[0].bearing)
                    fs.write("/sky.txt", out + " | " + c.text + " utc " + c.utc.text + " " + s.utc.text + " " + str(c.utc.day - s.utc.day))
                    """);
            terminal.kernel().open("/sky.volt");
            run(launcher, terminal, 60, () -> terminal.kernel().vfs().exists("/sky.txt"));
            long utc = level.getOverworldClockTime();
            // The expected local time is UTC plus the planet's offset for the terminal's x,
            // floored to whole ticks and formatted by DayClock.hhmm.
            String local = DayClock.hhmm(utc + (long) Math.floor(planet.offsetTicks(pos.getX() + 0.5)));
            // In order: weather local, wet and trend; the sizes of the radar's rain and storms
            // lists; the strike count, rounded distance and bearing; the local clock, the clock's
            // UTC, the sky's UTC, and a day difference of 0.
            assertEquals("false false steady | 441 0 | 1 40 0 | " + local + " utc " + DayClock.hhmm(utc) + " " + DayClock.hhmm(utc) + " 0",
                    terminal.kernel().vfs().read("/sky.txt"), String.join("; ", terminal.kernel().log()));
        } finally {
            launcher.run("hardhoofportals delete " + world);
        }
    }

    @Test
    void researchReportProgramPrintsWhatTheItemControllersTankHolds() {
        Launcher launcher = Launcher.start(true);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos pos = BlockPos.containing(player.getX() + 2, player.getY(), player.getZ() - 5);
        TerminalBlockEntity terminal = running(launcher, level, pos);
        // The line runs east as terminal, cable, controller, pipe, with the tank north of the
        // pipe. The controller reaches the tank only through the pipe.
        BlockPos controller = pos.east().east(), pipe = controller.east(), tank = pipe.north();
        level.setBlock(pos.east(), ComputerContent.DATA_CABLE_1.get().defaultBlockState(), 3);
        level.setBlock(controller, LogisticsContent.ITEM_CONTROLLER_1.get().defaultBlockState(), 3);
        level.setBlock(tank, LogisticsContent.ITEM_TANK_1.get().defaultBlockState(), 3);
        level.setBlock(pipe, LogisticsContent.ITEM_PIPE_1.get().defaultBlockState(), 3);
        // Without the commit, closing the root transaction would undo the insert of ten
        // cobblestone.
        try (Transaction tx = Transaction.openRoot()) {
            ((ItemTankBlockEntity) level.getBlockEntity(tank)).storage().insert(ItemResource.of(new ItemStack(Items.COBBLESTONE)), 10, tx);
            tx.commit();
        }
        // The program is the automation research bundle's report.volt, used as the bundle provides
        // it.
        terminal.kernel().vfs().write("/report.volt", ResearchBundles.files("automation").get("report.volt"));

        String shown = typed(launcher, terminal, "/report.volt");
        // The report must show the tank's endpoint id, then an indented line with the count and
        // the item id.
        assertTrue(shown.contains("> /report.volt\n" + ItemControllerBlockEntity.endpointId(tank) + ":\n  10 minecraft:cobblestone\n> "), shown);
    }

    /** The networking bundle on two carded terminals on one cable: one serves a name, the other's Terminal app looks names up. */
    @Test
    void theNetworkingBundlesLookupAsksItsNameserver() {
        Launcher launcher = Launcher.start(true);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos pos = BlockPos.containing(player.getX() - 6, player.getY() + 2, player.getZ() + 2);
        // The terminals are three blocks apart, and the cables at +1 and +2 fill the gap so that
        // both touch one cable run.
        TerminalBlockEntity a = running(launcher, level, pos), b = running(launcher, level, pos.offset(3, 0, 0));
        level.setBlock(pos.east(), ComputerContent.DATA_CABLE_1.get().defaultBlockState(), 3);
        level.setBlock(pos.east().east(), ComputerContent.DATA_CABLE_1.get().defaultBlockState(), 3);
        for (TerminalBlockEntity t : List.of(a, b)) {
            // Each terminal gets a network card in its NIC slot and the networking bundle in /bin,
            // which makes "lookup" a command in the Terminal app.
            t.setItem(TerminalBlockEntity.NIC, new ItemStack(PartsContent.NETWORK_CARD.get()));
            t.kernel().vfs().mkdir("/bin");
            ResearchBundles.files("networking").forEach((name, source) -> t.kernel().vfs().write("/bin/" + name, source));
        }
        b.kernel().vfs().write("/ns.volt", "net.address(1, \"10.0.0.53\")\nproc.run(\"/bin/nameserver.volt\", [\"hoof\", \"10.0.0.7\"])");
        // The server program is started on b's kernel directly, not through a screen, and runs
        // while a is typed into.
        b.kernel().launch("/ns.volt", List.of());
        a.kernel().vfs().write("/addr.volt", "net.address(1, \"10.0.0.7\")");

        // a first sets its own address, then looks up a known name, then an unknown one, then
        // gives no arguments, which prints the usage line.
        String shown = typed(launcher, a, "/addr.volt", "lookup 10.0.0.53 hoof", "lookup 10.0.0.53 nobody", "lookup");
        assertTrue(shown.endsWith("> lookup 10.0.0.53 hoof\n10.0.0.7\n> lookup 10.0.0.53 nobody\nnobody is not known\n> lookup\nlookup <server> <name>\n> "),
                shown + "; " + String.join("; ", b.kernel().log()));
    }
}
