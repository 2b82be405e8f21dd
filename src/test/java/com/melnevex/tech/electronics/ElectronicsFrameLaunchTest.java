/*
 * Starts a server through the launcher, places an electronics frame and feeds it an ElectricSupply
 * before each test tick. The first test runs an inverter board from slot 0 and reads the output
 * and power flags from the frame's data slots while toggling its input and master power. The
 * second puts two programmed chips in slots 1 and 2 beside an electric furnace above the frame and
 * checks that the furnace's idle status reaches the frame's output.
 */
package com.melnevex.tech.electronics;

import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.machine.furnace.FactoryContent;
import com.melnevex.tech.research.ResearchBundles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The electronics frame from the launcher's start: a powered frame runs its etched board, or its chips, which see the machines beside it. */
class ElectronicsFrameLaunchTest {

    @Test
    void poweredFrameRunsAnInverterBoard() {
        Launcher launcher = Launcher.start(false);
        // The frame's block must be registered under the tech namespace before it is placed.
        assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("melnevex_tech", "electronics_frame")));
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(40, 70, 40);
        level.setBlock(pos, ElectronicsContent.ELECTRONICS_FRAME.get().defaultBlockState(), 3);
        ElectronicsFrameBlockEntity frame = (ElectronicsFrameBlockEntity) level.getBlockEntity(pos);
        ItemStack board = new ItemStack(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get());
        // The board's design is stored as a data component on the stack.
        board.set(ElectronicsContent.BOARD_DESIGN.get(), GateVerification.exampleInverter());
        frame.setItem(0, board);
        frame.acceptElectricity(new ElectricSupply(24_000, 500, 12_000, false));
        launcher.tick(1);
        // Data slot 4 holds the output and slot 5 the master-power state.
        assertEquals(1, frame.data.get(4), "the inverter's output is on while its input is off");
        assertEquals(1, frame.inputCount());
        frame.toggleInputA();
        launcher.tick(1);
        assertEquals(0, frame.data.get(4));
        frame.toggleMasterPower();
        launcher.tick(1);
        assertEquals(0, frame.data.get(5), "switched off");
    }

    @Test
    void watchChipReadsTheStatusOfTheMachineBesideTheFrame() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(44, 70, 40);
        level.setBlock(pos, ElectronicsContent.ELECTRONICS_FRAME.get().defaultBlockState(), 3);
        // The furnace sits directly above the frame, the machine its chips are to read.
        level.setBlock(pos.above(), FactoryContent.ELECTRIC_FURNACE_1.get().defaultBlockState(), 3);
        ElectronicsFrameBlockEntity frame = (ElectronicsFrameBlockEntity) level.getBlockEntity(pos);
        ItemStack watch = new ItemStack(ElectronicsContent.MICROCONTROLLER_4K.get());
        // The watch program's source is read from the microcontroller_4k research bundle's
        // watch.volt file.
        MicrocontrollerItem.burn(watch, new MicrocontrollerItem.Program("watch", ResearchBundles.files("microcontroller_4k").get("watch.volt")));
        ItemStack idle = new ItemStack(ElectronicsContent.MICROCONTROLLER_256B.get());
        // The second chip outputs true only when its first input is the string idle.
        MicrocontrollerItem.burn(idle, new MicrocontrollerItem.Program("idle", "output(1, input(1) == \"idle\")"));
        // Slot 1 runs before slot 2, so the watch chip's output becomes the idle chip's input.
        frame.setItem(1, watch);
        frame.setItem(2, idle);
        frame.acceptElectricity(new ElectricSupply(24_000, 500, 12_000, false));
        launcher.tick(1);
        // Data slot 18 is expected to be 1 when the watch chip runs without a fault.
        assertEquals(1, frame.data.get(18), "the watch chip runs without a fault");
        assertEquals(1, frame.data.get(4), "the furnace's status, idle, reaches the output");
    }
}
