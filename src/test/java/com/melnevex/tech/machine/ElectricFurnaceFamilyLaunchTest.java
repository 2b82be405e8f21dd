/*
 * Starts the game, checks that the tier-one and tier-two electric furnace blocks are registered,
 * and places the tier-two block. The block entity reports tier 2 and has four slots, an input and
 * an output for each of two lanes. A stick placed in the first slot is still there after a tick,
 * and the slot after it stays empty.
 */
package com.melnevex.tech.machine;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlockEntity;
import com.melnevex.tech.machine.furnace.FactoryContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The electric furnace family from the launcher's start: each tier's block makes a furnace with that many lanes. */
class ElectricFurnaceFamilyLaunchTest {

    @Test
    void aPlacedTierTwoFurnaceHasTwoLanesAndIdlesWithoutARecipe() {
        Launcher launcher = Launcher.start(false);
        assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("melnevex_tech", "electric_furnace_1")));
        assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("melnevex_tech", "electric_furnace_2")));
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(60, 70, 60);
        // block(Tier.T2) gives an optional, and orElseThrow fails the test at once if there is no
        // tier-two block.
        level.setBlock(pos, FactoryContent.FURNACES.block(Tier.T2).orElseThrow().get().defaultBlockState(), 3);
        ElectricFurnaceBlockEntity furnace = (ElectricFurnaceBlockEntity) level.getBlockEntity(pos);
        assertEquals(Tier.T2, furnace.tier().tier());
        assertEquals(4, furnace.slots().size(), "an input and an output per lane");
        // Slot 0 is the first lane's input, and slot 1 is checked as its output.
        furnace.slots().setStack(0, new ItemStack(Items.STICK));
        launcher.tick(1);
        assertEquals(1, furnace.slots().stack(0).getCount(), "nothing smelts a stick, so it stays");
        assertTrue(furnace.slots().stack(1).isEmpty());
    }
}
