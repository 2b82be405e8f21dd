package com.melnevex.tech.gametest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.host.HostedTerminal;
import com.melnevex.tech.computer.host.HostedRouter;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.net.NetContent;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.net.RouterBlockEntity;
import com.melnevex.tech.electricity.ElectricSupply;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Computers hosted by the server's KernelRegistry, stepped by HostEvents from the launcher's ticks. */
class HostingLaunchTest {

    /** The terminal's block entity loads: the registry boots it, and it starts counting. */
    private static HostedTerminal counting(Launcher launcher, TerminalBlockEntity be) {
        be.onLoad();
        HostedTerminal h = be.host();
        for (int i = 0; i < 400 && !HostGameTests.running(h); i++) launcher.tick(1);
        assertTrue(HostGameTests.running(h), "the terminal did not boot in the registry: " + h.kernel().log());
        HostGameTests.launch(h, "/count.volt", HostGameTests.COUNTER);
        launcher.tick(40);
        return h;
    }

    private static int count(HostedTerminal h) {
        return Integer.parseInt(HostGameTests.read(h, "/count.txt").strip());
    }

    @Test
    void aComputerKeepsRunningWhileItsChunkIsUnloaded() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        TerminalBlockEntity be = HostGameTests.terminal(level, HostGameTests.far(20, 0), false);
        HostedTerminal h = counting(launcher, be);

        be.onChunkUnloaded();
        assertTrue(h.detached() && KernelRegistry.joined(h), "the host left the registry with its block");
        int before = count(h);
        launcher.tick(100);
        assertTrue(count(h) >= before + 15, "the headless computer stopped counting at " + count(h));
    }

    @Test
    void anUnloadedComputerIsSavedAndRestoredWhole() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        TerminalBlockEntity be = HostGameTests.terminal(level, HostGameTests.far(21, 0), false);
        HostedTerminal h = counting(launcher, be);
        be.onChunkUnloaded();

        h.settle();
        String saved = HostGameTests.state(h, "/count.txt");
        var restored = (HostedTerminal) KernelRegistry.of(launcher.server()).roundTrip(h.key());
        assertNotSame(h, restored);
        assertEquals(saved, HostGameTests.state(restored, "/count.txt"));
        int at = count(restored);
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
        be.onLoad();
        HostedRouter router = be.host();
        for (int i = 0; i < 400 && router.kernel().state() != Kernel.State.RUNNING; i++) {
            router.power().acceptElectricity(new ElectricSupply(24_000, 500, 12_000, false));
            launcher.tick(1);
        }
        assertTrue(router.online() && router.kernel().state() == Kernel.State.RUNNING, "the router did not boot: " + router.kernel().log());
        List<String> ports = router.machine().nics().stream().map(Nic::hw).toList();

        be.onChunkUnloaded();
        var back = (HostedRouter) KernelRegistry.of(launcher.server()).roundTrip(router.key());
        assertEquals(Kernel.State.RUNNING, back.kernel().state());
        assertEquals(ports, back.machine().nics().stream().map(Nic::hw).toList());
    }
}
