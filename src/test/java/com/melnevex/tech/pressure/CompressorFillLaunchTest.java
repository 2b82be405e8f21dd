/*
 * Places a tier-two compressor with an empty air cylinder and ticks the server without power,
 * recording the pressure reached for free. It then offers a supply before each of 200 more ticks.
 * It checks that the pressure rose well past the free fill while the oxygen share stayed that of
 * air.
 */
package com.melnevex.tech.pressure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.electricity.ElectricSupply;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The compressor from the launcher's start: it fills a cylinder with air past the intake pressure only while powered. */
class CompressorFillLaunchTest {

    @Test
    void aPoweredCompressorFillsAnEmptyCylinderWithAir() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(160, 80, 160);
        level.setBlockAndUpdate(at, PressureContent.family(GasMachine.COMPRESSOR).block(Tier.T2).orElseThrow().get().defaultBlockState());
        GasMachineBlockEntity compressor = (GasMachineBlockEntity) level.getBlockEntity(at);
        GasCylinderItem cylinder = (GasCylinderItem) PressureContent.GAS_CYLINDER.get();
        compressor.slots().setStack(0, cylinder.filled(GasMix.Gas.AIR, 0));

        // Unpowered, air flows in only up to the intake's own pressure; past it, work must be paid for.
        launcher.tick(200);
        // After 200 unpowered ticks the status is NO_POWER, but the free fill has already
        // happened.
        assertEquals(GasMachineBlockEntity.Status.NO_POWER, compressor.status());
        double free = GasItems.gas(compressor.slots().stack(0)).pressureAtm();
        // The free fill must be above 0.5 atm and no higher than about one atmosphere, with 0.01
        // atm of slack.
        assertTrue(free > 0.5 && free <= 1.01, "free fill " + free);
        for (int t = 0; t < 200; t++) {
            compressor.power().acceptElectricity(new ElectricSupply(24_000, 5_000, 120_000, false));
            launcher.tick(1);
        }
        assertEquals(GasMachineBlockEntity.Status.WORKING, compressor.status());
        var gas = GasItems.gas(compressor.slots().stack(0));
        // Powered work must add more than 0.5 atm on top of the free fill.
        assertTrue(gas.pressureAtm() > free + 0.5, "the powered compressor did not raise the pressure: " + gas.pressureAtm());
        // Compressing keeps the mix: the oxygen share matches air's within 1e-3.
        assertEquals(GasMix.Gas.AIR.oxygen(), gas.oxygen(), 1e-3);
    }
}
