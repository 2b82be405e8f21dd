/*
 * Places a tier-three air separator with an oxygen cylinder 0.01 atm short of its rated pressure
 * in slot 0. It offers a supply and ticks the server five times. It then checks that the filled
 * cylinder moved to slot 1 and that the separator reports NO_CYLINDER and draws no power.
 */
package com.melnevex.tech.pressure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.electricity.ElectricSupply;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The air separator from the launcher's start: once its last cylinder is full and moved out, it stops and draws nothing. */
class AirSeparatorLaunchTest {

    @Test
    void aSeparatorWhoseLastCylinderMovedOutStopsDrawing() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(164, 80, 160);
        level.setBlockAndUpdate(at, PressureContent.family(GasMachine.AIR_SEPARATOR).block(Tier.T3).orElseThrow().get().defaultBlockState());
        GasMachineBlockEntity separator = (GasMachineBlockEntity) level.getBlockEntity(at);
        GasCylinderItem cylinder = (GasCylinderItem) PressureContent.GAS_CYLINDER.get();
        // Starting just under RATED_ATM means a few ticks are enough to fill the cylinder.
        separator.slots().setStack(0, cylinder.filled(GasMix.Gas.OXYGEN, GasCylinderItem.RATED_ATM - 0.01));

        for (int t = 0; t < 5; t++) {
            // Supply is offered before each tick, so the zero draw at the end is not from a lack
            // of supply.
            separator.power().acceptElectricity(new ElectricSupply(24_000, 5_000, 120_000, false));
            launcher.tick(1);
        }
        assertFalse(separator.slots().stack(1).isEmpty(), "the full cylinder was not moved out");
        assertEquals(GasMachineBlockEntity.Status.NO_CYLINDER, separator.status());
        // The last tick still offered a supply, yet the separator draws 0 mW once it has no
        // cylinder.
        assertEquals(0, separator.power().powerMilliwatts());
    }
}
