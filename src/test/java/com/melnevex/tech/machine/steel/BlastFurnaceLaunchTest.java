/*
 * Places a blast furnace hearth and reads the facing it received. It then fills every BRICK spot
 * that BlastFurnaceStructure gives for that facing, loads iron ingots and coke, and ticks the
 * server until two taps or a 2,000-tick cap. It checks that the body was recognised and what the
 * taps produced and consumed.
 */
package com.melnevex.tech.machine.steel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.tech.machine.ore.OreContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The blast furnace from the launcher's start: a hearth with its brick body heats up and taps steel by the recipe the mod ships. */
class BlastFurnaceLaunchTest {

    @Test
    void aBuiltHearthHeatsUpAndTapsSteelFromIronAndCoke() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos at = new BlockPos(200, 80, 40);
        level.setBlockAndUpdate(at, SteelContent.BLAST_FURNACE_HEARTH.get().defaultBlockState());
        // The structure's spots depend on the facing, so the facing is read from the placed state
        // rather than assumed.
        Direction facing = level.getBlockState(at).getValue(AbstractFurnaceBlock.FACING);
        for (BlastFurnaceStructure.Spot spot : BlastFurnaceStructure.spots(facing)) {
            // Only BRICK spots get a block; spots of any other part are left as they are.
            if (spot.part() == BlastFurnaceStructure.Part.BRICK) level.setBlockAndUpdate(at.offset(spot.offset()), SteelContent.REFRACTORY_BRICKS.get().defaultBlockState());
        }
        BlastFurnaceBlockEntity hearth = (BlastFurnaceBlockEntity) level.getBlockEntity(at);
        hearth.slots().setStack(BlastFurnaceBlockEntity.METAL, new ItemStack(Items.IRON_INGOT, 4));
        hearth.slots().setStack(BlastFurnaceBlockEntity.COKE, new ItemStack(OreContent.COKE.get(), 2));

        for (int tick = 0; tick < 2_000 && hearth.tapped() < 2; tick++) launcher.tick(1);
        assertTrue(hearth.formed(), "the brick body was not seen");
        // The failure message shows status and heat, so a furnace that never got hot enough can be
        // told apart from one that never formed.
        assertEquals(2, hearth.tapped(), "status " + hearth.status() + " at " + hearth.heat() + " °C");
        // Four ingots and two coke over two taps give four steel, an average of two ingots, one
        // coke and two steel per tap.
        assertEquals(4, hearth.slots().stack(BlastFurnaceBlockEntity.STEEL).getCount());
        assertTrue(hearth.slots().stack(BlastFurnaceBlockEntity.METAL).isEmpty() && hearth.slots().stack(BlastFurnaceBlockEntity.COKE).isEmpty());
    }
}
