/*
 * Starts a server with Launcher.start(false), builds steam blocks in its overworld with
 * setBlockAndUpdate, and advances it with launcher.tick. One test checks that a pump over water
 * draws one tick's worth into its tank. One lays a boiler, two pipes, a turbine and a wire in a
 * row, feeds the boiler water and coal, and checks that it boils and the turbine stores energy.
 * One draws from the pump's fluid capability inside a transaction that is never committed and
 * checks the water is still there.
 */
package com.melnevex.tech.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.tech.electricity.ElectricityContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

/** A boiler piped to a wired turbine, from the blocks the launcher registered: water and coal in, stored power out. */
class SteamLineLaunchTest {

    @Test
    void aPumpOnPlacedWaterDrawsIntoItsTank() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(150, 80, 140);
        // The water goes below the pump before the pump is placed.
        level.setBlockAndUpdate(at.below(), Blocks.WATER.defaultBlockState());
        level.setBlockAndUpdate(at, SteamContent.WATER_PUMP_1.get().defaultBlockState());
        try {
            // After a single tick the tank must hold exactly PUMP_PER_TICK.
            launcher.tick(1);
            // Asks for the fluids with a null side and casts the result to SteamTank to read its
            // amount.
            SteamTank tank = (SteamTank) ((WaterPumpBlockEntity) level.getBlockEntity(at)).fluids(null);
            assertEquals(WaterPumpBlockEntity.PUMP_PER_TICK, tank.amount(), "the pump drew no water");
        } finally {
            level.removeBlock(at, false);
            level.removeBlock(at.below(), false);
        }
    }

    @Test
    void aLitBoilerSendsSteamDownItsPipesAndTheTurbineStoresPower() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos boilerAt = new BlockPos(140, 80, 140);
        // Putting the turbine three blocks east leaves room for two pipes between it and the
        // boiler.
        BlockPos turbineAt = boilerAt.offset(3, 0, 0);
        level.setBlockAndUpdate(boilerAt, SteamContent.BOILER_1.get().defaultBlockState());
        level.setBlockAndUpdate(turbineAt, SteamContent.STEAM_TURBINE_1.get().defaultBlockState());
        // A wire on the turbine's far side makes it the owner of a network, so it runs.
        level.setBlockAndUpdate(turbineAt.offset(1, 0, 0), ElectricityContent.COPPER_WIRE.get().defaultBlockState());
        for (int i = 1; i <= 2; i++) level.setBlockAndUpdate(boilerAt.offset(i, 0, 0), SteamContent.FLUID_PIPE_1.get().defaultBlockState());
        // The row is ticked twice before the block entities are read, while the boiler is still
        // empty.
        launcher.tick(2);
        BoilerBlockEntity boiler = (BoilerBlockEntity) level.getBlockEntity(boilerAt);
        SteamTurbineBlockEntity turbine = (SteamTurbineBlockEntity) level.getBlockEntity(turbineAt);

        assertEquals(BoilerBlockEntity.Status.NO_WATER, boiler.status());
        boiler.water().fill(Fluids.WATER, 1_000);
        boiler.fuel().setItem(0, new ItemStack(Items.COAL));
        // With 1000 water and one coal, ten ticks must light the boiler, use water, empty the fuel
        // slot and send steam through both pipes to the turbine.
        for (int t = 0; t < 10; t++) {
            launcher.tick(1);
        }
        assertEquals(BoilerBlockEntity.Status.BOILING, boiler.status());
        assertTrue(boiler.water().amount() < 1_000 && boiler.fuel().getItem(0).isEmpty(), "the boiler burned nothing");
        assertTrue(turbine.storedMillijoules() > 0, "no steam reached the turbine: " + turbine.status());
    }

    @Test
    void aTransferAbortedByItsTransactionLeavesThePumpsWater() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(160, 80, 140);
        level.setBlockAndUpdate(at.below(), Blocks.WATER.defaultBlockState());
        level.setBlockAndUpdate(at, SteamContent.WATER_PUMP_1.get().defaultBlockState());
        try {
            launcher.tick(1);
            // The pump's fluid handler, as reached from above.
            var pipeSide = level.getCapability(Capabilities.Fluid.BLOCK, at, Direction.UP);
            // Try-with-resources closes the transaction without a commit, so NeoForge rolls back
            // whatever happened inside it.
            try (Transaction tx = Transaction.openRoot()) {
                // Asking for 1000 returns only PUMP_PER_TICK, which is all the pump held after one
                // tick.
                assertEquals(WaterPumpBlockEntity.PUMP_PER_TICK, pipeSide.extract(FluidResource.of(Fluids.WATER), 1_000, tx));
            }
            // After the rollback the first slot holds PUMP_PER_TICK again.
            assertEquals(WaterPumpBlockEntity.PUMP_PER_TICK, pipeSide.getAmountAsLong(0), "the aborted draw took the water");
        } finally {
            level.removeBlock(at, false);
            level.removeBlock(at.below(), false);
        }
    }
}
