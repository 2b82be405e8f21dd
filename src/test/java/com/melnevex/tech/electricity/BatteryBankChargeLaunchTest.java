/*
 * Starts a server through the launcher, builds a small circuit from real blocks in the overworld
 * and checks the battery bank after one tick. The first test stacks a coal generator, a copper
 * wire and a bank one above another and gives the generator one coal. The second joins a bank
 * seeded with stored energy to an electronics frame by a single wire, with no generator at all.
 * Both tests first shift their start position so the block that must act has its turn on the next
 * tick.
 */
package com.melnevex.tech.electricity;

import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.ElectronicsFrameBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The battery bank from the launcher's start: a burning generator charges a bank wired to it; with no generator the bank supplies its loads. */
class BatteryBankChargeLaunchTest {

    @Test
    void generatorChargesAWiredBank() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(52, 80, 70);
        // Each step east changes pos.asLong() and so its residue mod CYCLE; the loop stops at the
        // first position whose residue equals the next tick's game time mod CYCLE, so the
        // generator's turn falls inside the single tick below.
        while ((level.getGameTime() + 1) % CoalGeneratorBlockEntity.CYCLE != Math.floorMod(pos.asLong(), CoalGeneratorBlockEntity.CYCLE)) {
            pos = pos.east();
        }
        level.setBlock(pos, ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        level.setBlock(pos.above(), ElectricityContent.COPPER_WIRE.get().defaultBlockState(), 3);
        level.setBlock(pos.above(2), ElectricityContent.BATTERY_BANK_1.get().defaultBlockState(), 3);
        CoalGeneratorBlockEntity generator = (CoalGeneratorBlockEntity) level.getBlockEntity(pos);
        BatteryBankBlockEntity bank = (BatteryBankBlockEntity) level.getBlockEntity(pos.above(2));
        generator.fuel().setItem(0, new ItemStack(Items.COAL));
        launcher.tick(1);
        assertTrue(generator.currentMilliamps() > 0, "the bank's demand is met");
        // The wire is placed in its default state, and the bound is G1's capacity.
        assertTrue(generator.currentMilliamps() <= WireGauge.G1.capacityMilliamps, "within the thin wire's capacity");
        assertTrue(bank.storedMillijoules() > 0);
        assertEquals(BatteryBankBlockEntity.Status.CHARGING, bank.status());
    }

    @Test
    void aChargedBankSuppliesAWiredLoadOnItsOwn() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(52, 80, 90);
        // The same search, stepping south and using the bank's CYCLE, because here the bank is the
        // block that must act on the next tick.
        while ((level.getGameTime() + 1) % BatteryBankBlockEntity.CYCLE != Math.floorMod(pos.asLong(), BatteryBankBlockEntity.CYCLE)) {
            pos = pos.south();
        }
        level.setBlock(pos, ElectricityContent.BATTERY_BANK_1.get().defaultBlockState(), 3);
        // The frame stands two blocks east, leaving pos.east() for the one wire that joins it to
        // the bank.
        BlockPos load = pos.relative(Direction.EAST, 2);
        level.setBlock(load, ElectronicsContent.ELECTRONICS_FRAME.get().defaultBlockState()
                .setValue(AbstractFurnaceBlock.FACING, Direction.EAST), 3);
        level.setBlock(pos.east(), ElectricityContent.COPPER_WIRE.get().defaultBlockState(), 3);
        BatteryBankBlockEntity bank = (BatteryBankBlockEntity) level.getBlockEntity(pos);
        ElectronicsFrameBlockEntity frame = (ElectronicsFrameBlockEntity) level.getBlockEntity(load);
        // Seeding 1,000,000 mJ gives the bank energy to supply from; the check after the tick only
        // needs the store to fall below this figure.
        bank.setStoredMillijoules(1_000_000);
        launcher.tick(1);
        assertEquals(BatteryBankBlockEntity.Status.SUPPLYING, bank.status());
        assertTrue(bank.storedMillijoules() < 1_000_000, "the bank's store pays for the load");
        assertTrue(frame.currentMilliamps() > 0, "the frame is supplied");
    }
}
