package com.melnevex.tech.electricity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The battery bank from the launcher's start: a burning generator charges a bank wired to it. */
class BatteryBankChargeLaunchTest {

    @Test
    void generatorChargesAWiredBank() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(52, 80, 70);
        while (level.getGameTime() % CoalGeneratorBlockEntity.CYCLE != Math.floorMod(pos.asLong(), CoalGeneratorBlockEntity.CYCLE)) {
            pos = pos.east();
        }
        level.setBlock(pos, ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        level.setBlock(pos.above(), ElectricityContent.COPPER_WIRE.get().defaultBlockState(), 3);
        level.setBlock(pos.above(2), ElectricityContent.BATTERY_BANK_1.get().defaultBlockState(), 3);
        CoalGeneratorBlockEntity generator = (CoalGeneratorBlockEntity) level.getBlockEntity(pos);
        BatteryBankBlockEntity bank = (BatteryBankBlockEntity) level.getBlockEntity(pos.above(2));
        generator.fuel().setItem(0, new ItemStack(Items.COAL));
        generator.serverTick(level, level.getBlockState(pos));
        assertTrue(generator.currentMilliamps() > 0, "the bank's demand is met");
        assertTrue(generator.currentMilliamps() <= WireGauge.G1.capacityMilliamps, "within the thin wire's capacity");
        assertTrue(bank.storedMillijoules() > 0);
        assertEquals(BatteryBankBlockEntity.Status.CHARGING, bank.status());
    }
}
