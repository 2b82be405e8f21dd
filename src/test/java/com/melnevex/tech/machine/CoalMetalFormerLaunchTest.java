/*
 * Starts the game, places a coal metal former and loads two copper ingots with the copper wire
 * recipe chosen. It then runs the launcher's ticks, so the block's ticker does the work. One full
 * recipe duration without fuel makes nothing. After one coal goes in, a second full duration uses
 * up the coal, takes one ingot and outputs three copper wire.
 */
package com.melnevex.tech.machine;

import com.melnevex.core.CoreItems;
import com.melnevex.tech.MelneVexTech;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The coal metal former from the launcher's start: on its block's ticker it presses the chosen recipe while coal burns. */
class CoalMetalFormerLaunchTest {

    @Test
    void formerPressesTheChosenRecipeOnCoal() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(64, 70, 64);
        level.setBlock(pos, MelneVexTech.COAL_METAL_FORMER.get().defaultBlockState(), 3);
        CoalMetalFormerBlockEntity former = (CoalMetalFormerBlockEntity) level.getBlockEntity(pos);
        former.setItem(CoalMetalFormerBlockEntity.INPUT, new ItemStack(Items.COPPER_INGOT, 2));
        // The recipe has to be selected before ticking, and its tick count sets how long each run
        // below lasts.
        former.select(FormingRecipe.COPPER_WIRE);
        // A full recipe duration with the fuel slot empty.
        launcher.tick(FormingRecipe.COPPER_WIRE.ticks);
        assertTrue(former.getItem(CoalMetalFormerBlockEntity.OUTPUT).isEmpty(), "nothing is pressed without fuel");
        former.setItem(CoalMetalFormerBlockEntity.FUEL, new ItemStack(Items.COAL));
        // The same duration again, now starting with coal in the fuel slot.
        launcher.tick(FormingRecipe.COPPER_WIRE.ticks);
        ItemStack made = former.getItem(CoalMetalFormerBlockEntity.OUTPUT);
        assertTrue(made.is(CoreItems.COPPER_WIRE.get()) && made.getCount() == 3, made.toString());
        // Two ingots went in and one is left, so one ingot made the three wire.
        assertEquals(1, former.getItem(CoalMetalFormerBlockEntity.INPUT).getCount());
        assertTrue(former.getItem(CoalMetalFormerBlockEntity.FUEL).isEmpty(), "the coal was lit");
    }
}
