package com.melnevex.tech.computer;

import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Tty;
import com.melnevex.tech.computer.kernel.Window;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.reality.GatewayBlockEntity;
import com.melnevex.tech.reality.RealityContent;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A placed, powered terminal: input from its open screen reaches the kernel, which runs the program through its syscalls, and its ROM's Terminal app runs what is typed into it. */
class TerminalInputLaunchTest {

    /** Powers the terminal and steps the launcher and the block {@code ticks} times, or until {@code done}. */
    private static void run(Launcher launcher, TerminalBlockEntity terminal, int ticks, BooleanSupplier done) {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
            terminal.acceptElectricity(new ElectricSupply(24_000, 1_000, 24_000, false));
            launcher.tick(1);
            terminal.serverTick(launcher.server().overworld());
        }
    }

    /** A terminal placed at {@code pos} and powered until its kernel runs. */
    private static TerminalBlockEntity running(Launcher launcher, BlockPos pos) {
        ServerLevel level = launcher.server().overworld();
        level.setBlock(pos, ComputerContent.TERMINAL.get().defaultBlockState(), 3);
        TerminalBlockEntity terminal = (TerminalBlockEntity) level.getBlockEntity(pos);
        run(launcher, terminal, 60, () -> terminal.kernel().state() == Kernel.State.RUNNING);
        assertEquals(Kernel.State.RUNNING, terminal.kernel().state(), String.join("; ", terminal.kernel().log()));
        return terminal;
    }

    private static IPayloadHandler<ComputerInputPayload> input() {
        return PayloadRegistrar.registration(ComputerInputPayload.TYPE).toServer();
    }

    @Test
    void screenInputOpensAProgramOnThePlacedTerminal() {
        Launcher launcher = Launcher.start(false);
        ServerPlayer player = launcher.player();
        TerminalBlockEntity terminal = running(launcher, BlockPos.containing(player.getX() + 2, player.getY(), player.getZ()));
        terminal.kernel().vfs().write("/hello.volt", "fs.write(\"/hello.txt\", \"hi \" + str(len([1, 2, 3])))");

        TerminalMenu menu = (TerminalMenu) terminal.createMenu(7, player.getInventory(), player);
        player.containerMenu = menu;
        input().handle(new ComputerInputPayload(8, ComputerInput.open("/hello.volt")), IPayloadContext.of(player));
        assertTrue(terminal.kernel().processes().isEmpty(), "input for another screen is dropped");
        input().handle(new ComputerInputPayload(7, ComputerInput.open("/hello.volt")), IPayloadContext.of(player));
        assertEquals(1, terminal.kernel().processes().size());
        run(launcher, terminal, 40, () -> terminal.kernel().vfs().exists("/hello.txt"));
        assertEquals("hi 3", terminal.kernel().vfs().read("/hello.txt"), String.join("; ", terminal.kernel().log()));
    }

    @Test
    void romTerminalAppRunsTypedProgramsAndTheGateProgram() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos pos = BlockPos.containing(player.getX() - 4, player.getY(), player.getZ() + 6);
        TerminalBlockEntity terminal = running(launcher, pos);
        Kernel kernel = terminal.kernel();
        level.setBlock(pos.east(), ComputerContent.DATA_CABLE_1.get().defaultBlockState(), 3);
        level.setBlock(pos.east().east(), RealityContent.GATEWAY.get().defaultBlockState(), 3);
        kernel.vfs().write("/ask.volt", "let array = import(\"array\")\nfs.write(\"/ask.txt\", input(\"name? \") + \" \" + type(array))");

        Kernel.App app = kernel.apps().stream().filter(a -> a.name().equals("terminal")).findFirst().orElseThrow();
        var before = player.containerMenu;
        player.containerMenu = terminal.createMenu(9, player.getInventory(), player);
        input().handle(new ComputerInputPayload(9, ComputerInput.open(app.path())), IPayloadContext.of(player));
        run(launcher, terminal, 10, () -> false);
        for (String line : List.of("/ask.volt", "hoof", "gate list", "gate open nowhere")) {
            input().handle(new ComputerInputPayload(9, ComputerInput.type(line)), IPayloadContext.of(player));
            input().handle(new ComputerInputPayload(9, ComputerInput.key("enter", false)), IPayloadContext.of(player));
            run(launcher, terminal, 10, () -> false);
        }
        player.containerMenu = before;

        assertEquals("hoof map", kernel.vfs().read("/ask.txt"), String.join("; ", kernel.log()));
        Window window = kernel.display().windows().getFirst();
        String shown = window.tty().lines().stream().map(Tty.Line::text).collect(Collectors.joining("\n"));
        String worlds = ((List<?>) ((GatewayBlockEntity) level.getBlockEntity(pos.east().east())).call("worlds", List.of())).stream()
                .map(w -> (Map<?, ?>) w).map(w -> Math.round((Double) w.get("n")) + "  " + w.get("name") + "\n")
                .collect(Collectors.joining());
        assertTrue(shown.contains("> gate list\n" + worlds + "> gate open nowhere\n"), shown);
        assertTrue(shown.endsWith("there is no made world 'nowhere'; gate list shows them\n> "), shown);
    }
}
