/*
 * Starts a server through the launcher and checks computers hosted by the server's KernelRegistry,
 * using HostGameTests to place terminals, launch Volt programs and read their files. Helpers boot
 * a terminal by ticking until it runs, optionally start a counter program, and lay data cable
 * eastward. The tests unload a chunk and expect the host to keep running, round-trip hosts through
 * the registry, power routers and exchanges each tick until they run, and send frames across one
 * or two cables. Each wait is a bounded tick loop so a failure ends with an assertion carrying the
 * kernel log.
 */
package com.melnevex.tech.gametest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.host.HostedTerminal;
import com.melnevex.tech.computer.host.HostedRouter;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.net.ExchangeBlock;
import com.melnevex.tech.computer.net.ExchangeBlockEntity;
import com.melnevex.tech.computer.net.ExchangeCore;
import com.melnevex.tech.computer.net.NetContent;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.net.RouterBlockEntity;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.ElectricityContent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Computers hosted by the server's KernelRegistry, stepped by HostEvents from the launcher's ticks. */
class HostingLaunchTest {

    /** The terminal placed: the registry boots it, and it starts counting. */
    private static HostedTerminal counting(Launcher launcher, TerminalBlockEntity be) {
        HostedTerminal h = be.host();
        // Ticks at most 400 times, stopping as soon as the kernel runs.
        for (int i = 0; i < 400 && !HostGameTests.running(h); i++) launcher.tick(1);
        assertTrue(HostGameTests.running(h), "the terminal did not boot in the registry: " + h.kernel().log());
        HostGameTests.launch(h, "/count.volt", HostGameTests.COUNTER);
        // Forty ticks give the counter time to write /count.txt before any caller reads it.
        launcher.tick(40);
        return h;
    }

    /** A terminal with a network card at {@code pos}, booted in the registry. */
    private static HostedTerminal booted(Launcher launcher, ServerLevel level, BlockPos pos) {
        // The true argument gives the terminal a network card.
        TerminalBlockEntity be = HostGameTests.terminal(level, pos, true);
        for (int i = 0; i < 400 && !HostGameTests.running(be.host()); i++) launcher.tick(1);
        assertTrue(HostGameTests.running(be.host()), "the terminal did not boot: " + be.host().kernel().log());
        return be.host();
    }

    /** Data cable laid as a player lays it, block by block, from {@code from} for {@code n} blocks east. */
    private static void cable(ServerLevel level, BlockPos from, int n) {
        // Offsets 0 to n-1 on x, so n = 2 from a.east() fills a+1 and a+2.
        for (int i = 0; i < n; i++) level.setBlock(from.offset(i, 0, 0), ComputerContent.DATA_CABLE_1.get().defaultBlockState(), 3);
    }

    private static int count(HostedTerminal h) {
        // The file's text is stripped before parsing.
        return Integer.parseInt(HostGameTests.read(h, "/count.txt").strip());
    }

    @Test
    void aComputerKeepsRunningWhileItsChunkIsUnloaded() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        // This terminal has no network card.
        TerminalBlockEntity be = HostGameTests.terminal(level, HostGameTests.far(20, 0), false);
        HostedTerminal h = counting(launcher, be);

        // Calls the block entity's unload hook directly; the host must be detached yet still
        // joined to the registry.
        be.onChunkUnloaded();
        assertTrue(h.detached() && KernelRegistry.joined(h), "the host left the registry with its block");
        int before = count(h);
        launcher.tick(100);
        // Over 100 ticks the headless counter must rise by at least 15.
        assertTrue(count(h) >= before + 15, "the headless computer stopped counting at " + count(h));
    }

    @Test
    void anUnloadedComputerIsSavedAndRestoredWhole() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        TerminalBlockEntity be = HostGameTests.terminal(level, HostGameTests.far(21, 0), false);
        HostedTerminal h = counting(launcher, be);
        be.onChunkUnloaded();

        // The host is settled before its state is read, and that state is then compared with the
        // restored copy's.
        h.settle();
        String saved = HostGameTests.state(h, "/count.txt");
        // roundTrip hands back a new object for the same key, so the saved state is checked on a
        // distinct instance.
        var restored = (HostedTerminal) KernelRegistry.of(launcher.server()).roundTrip(h.key());
        assertNotSame(h, restored);
        assertEquals(saved, HostGameTests.state(restored, "/count.txt"));
        int at = count(restored);
        // Forty more ticks must raise the restored counter above its starting value.
        launcher.tick(40);
        assertTrue(count(restored) > at, "the restored program did not go on");
    }

    @Test
    void aPoweredRouterBootsInTheRegistryAndComesBackWholeWithItsPorts() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = HostGameTests.far(22, 0);
        level.setBlockAndUpdate(at, NetContent.ROUTER.get().defaultBlockState());
        RouterBlockEntity be = (RouterBlockEntity) level.getBlockEntity(at);
        HostedRouter router = be.host();
        // The router gets a fresh supply before every tick until its kernel reaches RUNNING, for
        // at most 400 ticks.
        for (int i = 0; i < 400 && router.kernel().state() != Kernel.State.RUNNING; i++) {
            router.power().acceptElectricity(new ElectricSupply(24_000, 500, 12_000, false));
            launcher.tick(1);
        }
        assertTrue(router.online() && router.kernel().state() == Kernel.State.RUNNING, "the router did not boot: " + router.kernel().log());
        // The hardware names of the router's network cards, compared after the round trip.
        List<String> ports = router.machine().nics().stream().map(Nic::hw).toList();

        be.onChunkUnloaded();
        var back = (HostedRouter) KernelRegistry.of(launcher.server()).roundTrip(router.key());
        assertEquals(Kernel.State.RUNNING, back.kernel().state());
        assertEquals(ports, back.machine().nics().stream().map(Nic::hw).toList());
    }

    /** A battery bank placed beside a terminal, with no cable between, answers the terminal's program. */
    @Test
    void aDeviceBesideATerminalAnswersItsProgram() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos t = HostGameTests.far(25, 0);
        HostedTerminal h = booted(launcher, level, t);
        // The battery bank is placed directly west, touching the terminal with no cable between
        // them.
        level.setBlock(t.west(), ElectricityContent.BATTERY_BANK_1.get().defaultBlockState(), 3);
        HostGameTests.launch(h, "/ask.volt", HostGameTests.ASK_BATTERY);
        // Polls for at most 40 ticks until the program writes its answer.
        for (int i = 0; i < 40 && HostGameTests.read(h, "/answer.txt").isEmpty(); i++) launcher.tick(1);
        assertEquals("answered", HostGameTests.read(h, "/answer.txt"), h.kernel().log().toString());
    }

    /** Two terminals with cards on one cable: B listens on port 5000, A sends, and B's program hears it. */
    @Test
    void aFrameReachesTheProgramListeningOnItsPort() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos a = HostGameTests.far(23, 0);
        // The second terminal is three blocks east, so two cable blocks close the gap.
        HostedTerminal ha = booted(launcher, level, a), hb = booted(launcher, level, a.offset(3, 0, 0));
        cable(level, a.east(), 2);
        HostGameTests.launch(hb, "/listen.volt", """
                net.address(1, "10.0.0.2")
                net.listen(5000)
                let e = event.wait()
                while e.type != "net" { e = event.wait() }
                fs.write("/got.txt", e.from + " " + str(e.port) + " " + e.data)
                """);
        // Two ticks let the listener start before the sender runs.
        launcher.tick(2);
        HostGameTests.launch(ha, "/send.volt", "net.address(1, \"10.0.0.1\")\nnet.send(\"10.0.0.2\", 5000, \"hello\")\n");
        for (int i = 0; i < 40 && HostGameTests.read(hb, "/got.txt").isEmpty(); i++) launcher.tick(1);
        // The expected text is the sender's address, the port and the data, in that order.
        assertEquals("10.0.0.1 5000 hello", HostGameTests.read(hb, "/got.txt"),
                HostGameTests.cards(ha) + " / " + HostGameTests.cards(hb) + "; " + hb.kernel().log());
    }

    /**
     * A cable joins a router below it and an exchange at its end: a terminal's broadcast reaches
     * both, and the exchange leases it an address.
     */
    @Test
    void aCableJoinsRoutersAndExchanges() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        // The router is below the first cable block, and the exchange at t+3 faces east at the
        // cable's end.
        BlockPos t = HostGameTests.far(24, 0), router = t.east().below(), exchange = t.offset(3, 0, 0);
        level.setBlockAndUpdate(router, NetContent.ROUTER.get().defaultBlockState());
        level.setBlockAndUpdate(exchange, NetContent.EXCHANGE.get().defaultBlockState().setValue(ExchangeBlock.FACING, Direction.EAST));
        RouterBlockEntity r = (RouterBlockEntity) level.getBlockEntity(router);
        ExchangeBlockEntity x = (ExchangeBlockEntity) level.getBlockEntity(exchange);
        HostedTerminal h = booted(launcher, level, t);
        cable(level, t.east(), 2);
        // Powers the router and the exchange, then advances one tick.
        Runnable fed = () -> {
            r.host().power().acceptElectricity(new ElectricSupply(24_000, 500, 12_000, false));
            x.host().power().acceptElectricity(new ElectricSupply(24_000, 500, 12_000, false));
            launcher.tick(1);
        };
        // Feeds both until the router is online and the exchange is running, for at most 400
        // rounds.
        for (int i = 0; i < 400 && !(r.host().online() && x.running()); i++) fed.run();
        HostGameTests.launch(h, "/lease.volt", """
                net.listen(68)
                let heard = net.send({to: "*", port: 67, data: {op: "lease"}})
                let e = event.wait()
                while e.type != "net" { e = event.wait() }
                fs.write("/lease.txt", str(heard) + " " + e.data.address)
                """);
        for (int i = 0; i < 40 && HostGameTests.read(h, "/lease.txt").isEmpty(); i++) fed.run();
        // heard must be 2, the router and the exchange, and the leased address must match 1 plus
        // two digits, then .0.0. and a number.
        assertTrue(HostGameTests.read(h, "/lease.txt").matches("2 1\\d\\d\\.0\\.0\\.\\d+"),
                HostGameTests.read(h, "/lease.txt") + "; " + HostGameTests.cards(h) + "; " + h.kernel().log());
    }

    /**
     * Two cables, each with a terminal, a router below it and an exchange at its end: a terminal
     * on one leases an address and reaches the terminal on the other, whose reply comes back.
     */
    @Test
    void aFrameCrossesTwoExchangesAndItsReplyComesBack() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        List<Runnable> feeds = new ArrayList<>();
        HostedTerminal[] t = new HostedTerminal[2];
        List<BooleanSupplier> up = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            // Each side is built like the single-cable test, the second eight blocks south of the
            // first.
            BlockPos at = HostGameTests.far(25, 0).offset(0, 0, 8 * side), router = at.east().below(), exchange = at.offset(3, 0, 0);
            level.setBlockAndUpdate(router, NetContent.ROUTER.get().defaultBlockState());
            level.setBlockAndUpdate(exchange, NetContent.EXCHANGE.get().defaultBlockState().setValue(ExchangeBlock.FACING, Direction.EAST));
            RouterBlockEntity r = (RouterBlockEntity) level.getBlockEntity(router);
            ExchangeBlockEntity x = (ExchangeBlockEntity) level.getBlockEntity(exchange);
            feeds.add(() -> r.host().power().acceptElectricity(new ElectricSupply(24_000, 500, 12_000, false)));
            feeds.add(() -> x.host().power().acceptElectricity(new ElectricSupply(24_000, 500, 12_000, false)));
            up.add(() -> r.host().online() && x.running());
            // Each terminal is booted only after its router and exchange are placed, and its cable
            // is laid after the boot.
            t[side] = booted(launcher, level, at);
            cable(level, at.east(), 2);
        }
        // One round powers all four devices, then advances one tick.
        Runnable fed = () -> { feeds.forEach(Runnable::run); launcher.tick(1); };
        for (int i = 0; i < 400 && !up.stream().allMatch(BooleanSupplier::getAsBoolean); i++) fed.run();
        // Shared lease snippet: broadcast a lease request on port 67, wait for the reply on 68,
        // set card 1's address and record it in /lease.txt.
        String lease = """
                net.listen(68)
                net.send({to: "*", port: 67, data: {op: "lease"}})
                let e = event.wait()
                while e.type != "net" { e = event.wait() }
                net.address(1, e.data.address)
                fs.write("/lease.txt", e.data.address)
                """;
        // After leasing, the first terminal listens on port 8 and records the sender and data of
        // the reply.
        HostGameTests.launch(t[0], "/lease.volt", lease + "net.listen(8)\nlet r = event.wait()\nwhile r.type != \"net\" { r = event.wait() }\nfs.write(\"/reply.txt\", r.from + \" \" + r.data)\n");
        // After leasing, the second terminal waits on port 7000 and sends echo plus the data back
        // to the sender's port 8.
        HostGameTests.launch(t[1], "/lease.volt", lease + """
                net.listen(7000)
                let f = event.wait()
                while f.type != "net" { f = event.wait() }
                net.send({to: f.from, port: 8, from_port: 7000, data: "echo " + f.data})
                """);
        // Waits until both terminals have recorded a lease, for at most 400 rounds.
        for (int i = 0; i < 400 && (HostGameTests.read(t[0], "/lease.txt").isEmpty() || HostGameTests.read(t[1], "/lease.txt").isEmpty()); i++) fed.run();
        String a = HostGameTests.read(t[0], "/lease.txt"), b = HostGameTests.read(t[1], "/lease.txt");
        // Both addresses must map to a positive exchange number, and the two must differ, so the
        // frame crosses from one exchange to the other.
        assertTrue(ExchangeCore.exchangeOf(a) > 0 && ExchangeCore.exchangeOf(b) > 0 && ExchangeCore.exchangeOf(a) != ExchangeCore.exchangeOf(b), a + " / " + b);
        HostGameTests.launch(t[0], "/send.volt", "net.send({to: \"" + b + "\", port: 7000, from_port: 8, data: \"hello\"})\n");
        for (int i = 0; i < 40 && HostGameTests.read(t[0], "/reply.txt").isEmpty(); i++) fed.run();
        // The reply must come from the second terminal's leased address and carry echo hello.
        assertEquals(b + " echo hello", HostGameTests.read(t[0], "/reply.txt"),
                HostGameTests.cards(t[0]) + " / " + HostGameTests.cards(t[1]) + "; " + t[1].kernel().log());
    }
}
