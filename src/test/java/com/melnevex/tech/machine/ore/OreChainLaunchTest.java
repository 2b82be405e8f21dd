/*
 * Checks the crusher, washer and electric furnace against the recipes the mod ships, with the
 * server ticking as in play. Each machine is placed by powered beside a coal-fired generator and a
 * wire. Inputs go in through feed, as a committed transfer transaction. The test then ticks the
 * launcher until the watched output reaches its count, with a cap so a stalled machine fails
 * rather than hangs.
 */
package com.melnevex.tech.machine.ore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.material.CoreMaterials;
import com.melnevex.core.material.Metal;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlockEntity;
import com.melnevex.tech.machine.furnace.FactoryContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

/** The ore chain from the launcher's start, by the recipes the mod ships: each machine placed, wired to a burning generator and fed. */
class OreChainLaunchTest {

    @Test
    void aCrusherMakesTwoCrushedTinARawTinAndAWasherAGoldNuggetEveryTenCopper() {
        Launcher launcher = Launcher.start(false);
        var crusher = (OreMachineBlockEntity) powered(launcher, new BlockPos(260, 80, 40), OreContent.family(OreMachine.CRUSHER).block(Tier.T3).orElseThrow().get());
        var washer = (OreMachineBlockEntity) powered(launcher, new BlockPos(270, 80, 40), OreContent.family(OreMachine.ORE_WASHER).block(Tier.T4).orElseThrow().get());
        // feed returns how many items the slot accepted, so 3 means all the raw tin went in.
        assertEquals(3, feed(crusher.slots(), OreMachineBlockEntity.INPUT, CoreMaterials.TIN.item(Metal.Form.RAW).get(), 3), "the crusher refused raw tin");
        assertEquals(10, feed(washer.slots(), OreMachineBlockEntity.INPUT, OreContent.CRUSHED.get("copper").get(), 10), "the washer refused crushed copper");

        // The crusher is only checked once the washer is done or the cap is hit, so its three ores
        // must finish within the same ticks.
        for (int tick = 0; tick < 6_000 && washer.processed() < 10; tick++) launcher.tick(1);
        // Three raw tin at two crushed tin each gives 6.
        assertEquals(6, crusher.slots().stack(OreMachineBlockEntity.OUTPUT).getCount(), "crushed tin, status " + crusher.status());
        assertEquals(OreContent.CRUSHED.get("tin").get(), crusher.slots().stack(OreMachineBlockEntity.OUTPUT).getItem());
        assertEquals(10, washer.slots().stack(OreMachineBlockEntity.OUTPUT).getCount(), "washed copper, status " + washer.status());
        assertEquals(OreContent.WASHED.get("copper").get(), washer.slots().stack(OreMachineBlockEntity.OUTPUT).getItem());
        // Ten crushed copper yield a single gold nugget.
        assertEquals(1, washer.slots().stack(OreMachineBlockEntity.BYPRODUCT).getCount(), "one gold nugget for ten copper");
        assertEquals(Items.GOLD_NUGGET, washer.slots().stack(OreMachineBlockEntity.BYPRODUCT).getItem());
    }

    @Test
    void anElectricFurnaceSmeltsWashedIronIntoIngots() {
        Launcher launcher = Launcher.start(false);
        // Slot 0 is the furnace's input and slot 1 its output, as the checks below use them.
        var furnace = (ElectricFurnaceBlockEntity) powered(launcher, new BlockPos(280, 80, 40), FactoryContent.FURNACES.block(Tier.T1).orElseThrow().get());
        assertEquals(2, feed(furnace.slots(), 0, OreContent.WASHED.get("iron").get(), 2), "the furnace refused washed iron");

        // The loop stops when two ingots are out, or after 2,000 ticks.
        for (int tick = 0; tick < 2_000 && furnace.slots().stack(1).getCount() < 2; tick++) launcher.tick(1);
        assertEquals(2, furnace.slots().stack(1).getCount(), "iron ingots, status " + furnace.status());
        assertEquals(Items.IRON_INGOT, furnace.slots().stack(1).getItem());
        assertTrue(furnace.slots().stack(0).isEmpty());
    }

    /** A machine block facing north, its back on a wire from a generator burning coal. */
    private static BlockEntity powered(Launcher launcher, BlockPos pos, Block machine) {
        ServerLevel level = launcher.server().overworld();
        // The wire sits directly above the generator.
        BlockPos wire = pos.above();
        level.setBlock(pos, ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        // The machine is north of the wire and faces north, so its back (south) side touches the
        // wire; the FACING property is the one AbstractFurnaceBlock declares.
        level.setBlock(wire.north(), machine.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.NORTH), 3);
        level.setBlock(wire, ElectricityContent.COPPER_WIRE.get().defaultBlockState(), 3);
        ((CoalGeneratorBlockEntity) level.getBlockEntity(pos)).fuel().setItem(0, new ItemStack(Items.COAL, 4));
        // Returns the machine's block entity, which callers cast to the expected type.
        return level.getBlockEntity(wire.north());
    }

    /** Puts {@code count} of {@code item} into a machine's input slot as a pipe would. */
    private static int feed(MachineSlots slots, int input, Item item, int count) {
        // The insert only holds once the transaction commits; closing a root transaction without
        // commit rolls it back.
        try (Transaction tx = Transaction.openRoot()) {
            // The slot may accept fewer than count, and the caller asserts on the number actually
            // moved.
            int moved = slots.insert(input, ItemResource.of(new ItemStack(item)), count, tx);
            tx.commit();
            return moved;
        }
    }
}
