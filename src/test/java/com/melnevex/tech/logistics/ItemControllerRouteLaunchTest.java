/*
 * Starts the game and builds a controller with a row of two item pipes to its east: one tank north
 * of the first pipe and one south of the second. Every tick it powers both tanks and the
 * controller's back face, and it puts ten cobblestone into the first tank. A route is set through
 * the controller's call interface, and the test runs one 20-tick cycle. It checks that the route's
 * budget of 4 moved across, and that the controller reports the status "moving".
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.electricity.ElectricSupply;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** An item controller from the launcher's start: a route set on the bus moves items along its pipes, once a second, on power. */
class ItemControllerRouteLaunchTest {

    @Test
    void routeMovesItsBudgetBetweenTwoTanksOnThePipes() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos start = new BlockPos(80, 70, 80);
        while (Math.floorMod(level.getGameTime(), 20) != Math.floorMod(start.asLong(), 20)) start = start.above();
        BlockPos at = start;
        // The tanks touch only the pipes and not the controller, so anything moved between them
        // has to go along the pipes.
        BlockPos pipeA = at.east(), pipeB = pipeA.east(), tankA = pipeA.north(), tankB = pipeB.south();
        level.setBlock(at, LogisticsContent.ITEM_CONTROLLER_1.get().defaultBlockState(), 3);
        level.setBlock(tankA, LogisticsContent.ITEM_TANK_1.get().defaultBlockState(), 3);
        level.setBlock(tankB, LogisticsContent.ITEM_TANK_1.get().defaultBlockState(), 3);
        for (BlockPos pipe : List.of(pipeA, pipeB)) level.setBlock(pipe, LogisticsContent.ITEM_PIPE_1.get().defaultBlockState(), 3);
        ItemTankBlockEntity a = (ItemTankBlockEntity) level.getBlockEntity(tankA), b = (ItemTankBlockEntity) level.getBlockEntity(tankB);
        ItemControllerBlockEntity controller = (ItemControllerBlockEntity) level.getBlockEntity(at);
        // Power is fed in on the face opposite the controller's FACING, which is the face its
        // power terminal is asked for.
        Direction back = level.getBlockState(at).getValue(ItemControllerBlock.FACING).getOpposite();
        // Run before every tick, because the loop calls it again each time so the tanks and the
        // controller stay powered through the whole cycle.
        Runnable power = () -> {
            for (ItemTankBlockEntity tank : List.of(a, b)) tank.terminal.acceptElectricity(new ElectricSupply(24_000, 500, 12_000, false));
            controller.powerTerminal(back).acceptElectricity(new ElectricSupply(24_000, 500, 12_000, false));
        };
        power.run();
        launcher.tick(1);
        try (Transaction tx = Transaction.openRoot()) {
            a.items(null).insert(ItemResource.of(new ItemStack(Items.COBBLESTONE)), 10, tx);
            tx.commit();
        }
        // The two endpoints are the two tanks reached through the pipes.
        assertEquals(2, controller.endpoints().size());
        // The arguments are the source tank id, the target tank id, an empty filter that accepts
        // any item, and a budget of 4.
        controller.call("route", List.of(ItemControllerBlockEntity.endpointId(tankA), ItemControllerBlockEntity.endpointId(tankB), "", 4.0));
        for (int i = 0; i < 20; i++) {
            power.run();
            launcher.tick(1);
        }
        // One move of 4 out of 10: tank A keeps 6 and tank B holds 4.
        assertEquals(6, a.used());
        assertEquals(4, b.used());
        assertEquals("moving", ((java.util.Map<?, ?>) controller.call("status", List.of())).get("status"));
    }
}
