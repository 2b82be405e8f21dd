/*
 * Starts a server through the launcher and checks the coal generator's burn: with a wire on it and
 * two coal in its fuel slot, one tick on its turn lights one coal, starts the burn timer, sets the
 * block's LIT state and fills its store. A second test places a generator without aligning its
 * position and runs a whole CYCLE of ticks, so its turn comes round on server ticks alone. A third
 * asks the static fuelTicks for the burn length of several items.
 */
package com.melnevex.tech.electricity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The coal generator from the launcher's start: it lights a coal to fill its store, burns it down and shows as lit. */
class CoalGeneratorBurnLaunchTest {

    @Test
    void generatorLightsCoalAndBurnsItDown() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        // A generator runs its cycle on the ticks its position picks; choose one whose turn is the next tick.
        BlockPos pos = new BlockPos(52, 70, 52);
        while ((level.getGameTime() + 1) % CoalGeneratorBlockEntity.CYCLE != Math.floorMod(pos.asLong(), CoalGeneratorBlockEntity.CYCLE)) {
            pos = pos.east();
        }
        level.setBlock(pos, ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        // Without a wire on it a generator owns no network and lights nothing.
        level.setBlock(pos.above(), ElectricityContent.COPPER_WIRE.get().defaultBlockState(), 3);
        CoalGeneratorBlockEntity generator = (CoalGeneratorBlockEntity) level.getBlockEntity(pos);
        // Two coal, so that lighting one leaves a count of 1 to assert on.
        generator.fuel().setItem(0, new ItemStack(Items.COAL, 2));
        launcher.tick(1);
        assertEquals(1, generator.fuel().getItem(0).getCount(), "one coal was lit");
        // A value strictly between 0 and 1600 shows a burn has started and already run down; 1600
        // is also the value the last test expects for charcoal.
        assertTrue(generator.fuelTicks() > 0 && generator.fuelTicks() < 1600, "and is burning down");
        assertTrue(level.getBlockState(pos).getValue(AbstractFurnaceBlock.LIT));
        assertTrue(generator.storedMillijoules() > 0, "with no load the burn fills the store");
    }

    @Test
    void aPlacedGeneratorBurnsOnServerTicksAlone() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        // No alignment loop here: whichever tick this position picks, CYCLE ticks below contain
        // it.
        BlockPos pos = new BlockPos(52, 70, 60);
        level.setBlock(pos, ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        level.setBlock(pos.above(), ElectricityContent.COPPER_WIRE.get().defaultBlockState(), 3);
        CoalGeneratorBlockEntity generator = (CoalGeneratorBlockEntity) level.getBlockEntity(pos);
        generator.fuel().setItem(0, new ItemStack(Items.COAL, 2));
        try {
            // Running CYCLE ticks covers every residue mod CYCLE once, so the generator's turn
            // comes exactly once.
            launcher.tick(CoalGeneratorBlockEntity.CYCLE);
            assertEquals(1, generator.fuel().getItem(0).getCount(), "no coal was lit");
            assertTrue(generator.fuelTicks() > 0, "the coal is not burning");
        } finally {
            // The wire comes off before the generator, and both are removed even when an assertion
            // fails.
            level.removeBlock(pos.above(), false);
            level.removeBlock(pos, false);
        }
    }

    @Test
    void onlyCoalCharcoalAndCoalBlocksBurn() {
        // The returned launcher is unused; it is started before any ItemStack is built.
        Launcher.start(false);
        assertEquals(1600, CoalGeneratorBlockEntity.fuelTicks(new ItemStack(Items.CHARCOAL)));
        assertEquals(16000, CoalGeneratorBlockEntity.fuelTicks(new ItemStack(Items.COAL_BLOCK)));
        // Any item outside coal, charcoal and coal blocks gives 0 ticks; a stick stands for them
        // here.
        assertEquals(0, CoalGeneratorBlockEntity.fuelTicks(new ItemStack(Items.STICK)));
    }
}
