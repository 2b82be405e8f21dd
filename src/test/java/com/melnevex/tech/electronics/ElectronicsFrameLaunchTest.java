package com.melnevex.tech.electronics;

import com.melnevex.tech.electricity.ElectricSupply;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The electronics frame from the launcher's start: a powered frame runs its etched board. */
class ElectronicsFrameLaunchTest {

    @Test
    void poweredFrameRunsAnInverterBoard() {
        Launcher launcher = Launcher.start(false);
        assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("melnevex_tech", "electronics_frame")));
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(40, 70, 40);
        level.setBlock(pos, ElectronicsContent.ELECTRONICS_FRAME.get().defaultBlockState(), 3);
        ElectronicsFrameBlockEntity frame = (ElectronicsFrameBlockEntity) level.getBlockEntity(pos);
        ItemStack board = new ItemStack(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get());
        board.set(ElectronicsContent.BOARD_DESIGN.get(), GateVerification.exampleInverter());
        frame.setItem(0, board);
        frame.acceptElectricity(new ElectricSupply(24_000, 500, 12_000, false));
        frame.serverTick(level, level.getBlockState(pos));
        assertEquals(1, frame.data.get(4), "the inverter's output is on while its input is off");
        assertEquals(1, frame.inputCount());
        frame.toggleInputA();
        frame.serverTick(level, level.getBlockState(pos));
        assertEquals(0, frame.data.get(4));
        frame.toggleMasterPower();
        frame.serverTick(level, level.getBlockState(pos));
        assertEquals(0, frame.data.get(5), "switched off");
    }
}
