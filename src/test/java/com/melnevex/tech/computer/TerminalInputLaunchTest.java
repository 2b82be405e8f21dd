package com.melnevex.tech.computer;

import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.core.world.WorldMaker;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.electricity.ElectricSupply;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A placed, powered terminal: input from its open screen reaches the kernel, which runs the program through its syscalls. */
class TerminalInputLaunchTest {

    /** A terminal placed at {@code pos} and powered until its kernel runs. */
    private static TerminalBlockEntity booted(Launcher launcher, ServerLevel level, BlockPos pos) {
        level.setBlock(pos, ComputerContent.TERMINAL.get().defaultBlockState(), 3);
        TerminalBlockEntity terminal = (TerminalBlockEntity) level.getBlockEntity(pos);
        tickUntil(launcher, level, terminal, () -> terminal.kernel().state() == Kernel.State.RUNNING);
        assertEquals(Kernel.State.RUNNING, terminal.kernel().state(), String.join("; ", terminal.kernel().log()));
        return terminal;
    }

    private static void tickUntil(Launcher launcher, ServerLevel level, TerminalBlockEntity terminal,
                                  BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            terminal.acceptElectricity(new ElectricSupply(24_000, 1_000, 24_000, false));
            launcher.tick(1);
            terminal.serverTick(level);
        }
    }

    /** The program opened as the player opens it: through the terminal's screen, closed again after. */
    private static void open(Launcher launcher, TerminalBlockEntity terminal, String path) {
        ServerPlayer player = launcher.player();
        var was = player.containerMenu;
        player.containerMenu = terminal.createMenu(7, player.getInventory(), player);
        PayloadRegistrar.registration(ComputerInputPayload.TYPE).toServer()
                .handle(new ComputerInputPayload(7, ComputerInput.open(path)), IPayloadContext.of(player));
        player.containerMenu = was;
    }

    @Test
    void screenInputOpensAProgramOnThePlacedTerminal() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos pos = BlockPos.containing(player.getX() + 2, player.getY(), player.getZ());
        TerminalBlockEntity terminal = booted(launcher, level, pos);
        terminal.kernel().vfs().write("/hello.volt", "fs.write(\"/hello.txt\", \"hi \" + str(len([1, 2, 3])))");

        TerminalMenu menu = (TerminalMenu) terminal.createMenu(7, player.getInventory(), player);
        player.containerMenu = menu;
        var handler = PayloadRegistrar.registration(ComputerInputPayload.TYPE).toServer();
        handler.handle(new ComputerInputPayload(8, ComputerInput.open("/hello.volt")), IPayloadContext.of(player));
        assertTrue(terminal.kernel().processes().isEmpty(), "input for another screen is dropped");
        handler.handle(new ComputerInputPayload(7, ComputerInput.open("/hello.volt")), IPayloadContext.of(player));
        assertEquals(1, terminal.kernel().processes().size());
        tickUntil(launcher, level, terminal, () -> terminal.kernel().vfs().exists("/hello.txt"));
        assertEquals("hi 3", terminal.kernel().vfs().read("/hello.txt"), String.join("; ", terminal.kernel().log()));
    }

    /** A program installed in /bin joins the command list the desktop is sent, summed up by its first comment. */
    @Test
    void aProgramInBinIsListedAsACommand() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos pos = BlockPos.containing(player.getX() - 2, player.getY(), player.getZ());
        TerminalBlockEntity terminal = booted(launcher, level, pos);
        try {
            terminal.kernel().vfs().write("/install.volt",
                    "fs.mkdir(\"/bin\")\nfs.write(\"/bin/hello.volt\", \"# says hello\\nprint(\\\"hello\\\")\")");
            open(launcher, terminal, "/install.volt");
            tickUntil(launcher, level, terminal, () -> terminal.kernel().processes().isEmpty());
            assertTrue(terminal.kernel().commands().contains(new Kernel.Command("hello", "says hello")),
                    terminal.kernel().commands() + "; " + terminal.kernel().log());
        } finally {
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
        Identifier world = WorldMaker.get().orElseThrow().create(launcher.server(),
                new WorldMaker.Request("volt_sky", 128, "flat", "temperate", 0, 20260925L)).value().orElseThrow().id();
        try {
            ServerLevel level = launcher.server().getLevel(ResourceKey.create(Registries.DIMENSION, world));
            Planet planet = LocalTime.planet(level);
            BlockPos pos = new BlockPos(planet.referenceX() + planet.width() / 2, 100, planet.depth() / 2);
            TerminalBlockEntity terminal = booted(launcher, level, pos);
            LightningBolt bolt = new LightningBolt(EntityTypes.LIGHTNING_BOLT, level);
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
            tickUntil(launcher, level, terminal, () -> terminal.kernel().vfs().exists("/sky.txt"));
            long utc = level.getOverworldClockTime();
            String local = DayClock.hhmm(utc + (long) Math.floor(planet.offsetTicks(pos.getX() + 0.5)));
            assertEquals("false false steady | 441 0 | 1 40 0 | " + local + " utc " + DayClock.hhmm(utc) + " " + DayClock.hhmm(utc) + " 0",
                    terminal.kernel().vfs().read("/sky.txt"), String.join("; ", terminal.kernel().log()));
        } finally {
            launcher.run("hardhoofportals delete " + world);
        }
    }
}
