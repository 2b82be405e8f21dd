/*
 * Starts the launcher and places a matter printer in the overworld. It fills the printer's store
 * through the power terminal on the side opposite its facing, then sends "place" calls: an offset
 * of the printer's own cell and an x offset of 9 are both refused, and one block above is
 * accepted. Ten ticks, each with an electric supply offered first, carry out the queued edit,
 * leaving stone above the printer and its status READY.
 */
package com.melnevex.tech.reality;

import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The matter printer from the launcher's start: queued edits inside its field are carried out, paid from its store. */
class MatterPrinterLaunchTest {

    @Test
    void poweredPrinterPlacesAQueuedBlock() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(100, 70, 100);
        level.setBlock(pos, RealityContent.MATTER_PRINTER.get().defaultBlockState(), 3);
        MatterPrinterBlockEntity printer = (MatterPrinterBlockEntity) level.getBlockEntity(pos);
        BlockState state = level.getBlockState(pos);
        // The printer's facing comes from the furnace FACING property, and power is asked for on
        // the opposite face, the back.
        MachinePower power = printer.powerTerminal(state.getValue(AbstractFurnaceBlock.FACING).getOpposite());
        assertNotNull(power, "power comes in at the back");
        power.setStoredMillijoules(1_000_000);

        assertThrows(DeviceException.class, () -> printer.call("place", List.of(0, 0, 0, "minecraft:stone")));
        assertThrows(DeviceException.class, () -> printer.call("place", List.of(9, 0, 0, "minecraft:stone")));
        // The accepted edit is answered with 1 and is only queued here: the stone appears during
        // the ticks below.
        assertEquals(1, printer.call("place", List.of(0, 1, 0, "minecraft:stone")));
        for (int t = 0; t < 10; t++) {
            // Supply is offered before every tick, so the store keeps being fed while the edit is
            // paid for.
            power.acceptElectricity(new ElectricSupply(24_000, 2_000, 48_000, false));
            launcher.tick(1);
        }
        assertTrue(level.getBlockState(pos.above()).is(Blocks.STONE));
        assertEquals(MatterPrinterBlockEntity.Status.READY, printer.status());
    }
}
