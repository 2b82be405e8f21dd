package com.melnevex.tech.computer;

import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.electricity.ElectricSupply;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A placed, powered terminal: input from its open screen reaches the kernel, which runs the program through its syscalls. */
class TerminalInputLaunchTest {

    @Test
    void screenInputOpensAProgramOnThePlacedTerminal() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos pos = BlockPos.containing(player.getX() + 2, player.getY(), player.getZ());
        level.setBlock(pos, ComputerContent.TERMINAL.get().defaultBlockState(), 3);
        TerminalBlockEntity terminal = (TerminalBlockEntity) level.getBlockEntity(pos);
        for (int i = 0; i < 60 && terminal.kernel().state() != Kernel.State.RUNNING; i++) {
            terminal.acceptElectricity(new ElectricSupply(24_000, 1_000, 24_000, false));
            launcher.tick(1);
            terminal.serverTick(level);
        }
        assertEquals(Kernel.State.RUNNING, terminal.kernel().state(), String.join("; ", terminal.kernel().log()));
        terminal.kernel().vfs().write("/hello.volt", "fs.write(\"/hello.txt\", \"hi \" + str(len([1, 2, 3])))");

        TerminalMenu menu = (TerminalMenu) terminal.createMenu(7, player.getInventory(), player);
        player.containerMenu = menu;
        var handler = PayloadRegistrar.registration(ComputerInputPayload.TYPE).toServer();
        handler.handle(new ComputerInputPayload(8, ComputerInput.open("/hello.volt")), IPayloadContext.of(player));
        assertTrue(terminal.kernel().processes().isEmpty(), "input for another screen is dropped");
        handler.handle(new ComputerInputPayload(7, ComputerInput.open("/hello.volt")), IPayloadContext.of(player));
        assertEquals(1, terminal.kernel().processes().size());
        for (int i = 0; i < 40 && !terminal.kernel().vfs().exists("/hello.txt"); i++) {
            terminal.acceptElectricity(new ElectricSupply(24_000, 1_000, 24_000, false));
            launcher.tick(1);
            terminal.serverTick(level);
        }
        assertEquals("hi 3", terminal.kernel().vfs().read("/hello.txt"), String.join("; ", terminal.kernel().log()));
    }
}
