/*
 * Starts the launcher, places a tier-four ore washer, and calls its work method directly with a
 * lookup that always returns one hand-built recipe. It checks the NO_POWER status before any
 * supply, then the slot counts after two ores, then the IDLE status once the input is gone. Power
 * is offered through the block entity's power terminal before each work call, not by ticking the
 * server.
 */
package com.melnevex.tech.machine;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.ore.OreMachine;
import com.melnevex.tech.machine.ore.OreMachineBlockEntity;
import com.melnevex.tech.machine.ore.OreRecipe;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The ore washer from the launcher's start: crushed ore in, washed ore out, a byproduct every second item. */
class OreMachineRulesTest {

    @Test
    void aPoweredWasherTurnsEachCrushedOreIntoWashedOreAndDropsItsByproduct() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(64, 70, 84);
        // Flag 3 is the vanilla setBlock flag pair that updates neighbours and sends the change to
        // clients.
        level.setBlock(pos, OreContent.family(OreMachine.ORE_WASHER).block(Tier.T4).orElseThrow().get().defaultBlockState(), 3);
        OreMachineBlockEntity washer = (OreMachineBlockEntity) level.getBlockEntity(pos);
        assertEquals(OreMachine.ORE_WASHER, washer.machine());

        // One crushed iron in, one washed iron out, and an optional gold nugget; the trailing 2
        // goes with the assertion below that two ores give one nugget.
        var recipe = new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("melnevex_tech", "wash_iron")),
                new OreRecipe(OreMachine.ORE_WASHER, Ingredient.of(OreContent.CRUSHED.get("iron").get()), 1,
                        new ItemStackTemplate(OreContent.WASHED.get("iron").get(), 1),
                        Optional.of(new ItemStackTemplate(Items.GOLD_NUGGET, 1)), 2));
        washer.slots().setStack(OreMachineBlockEntity.INPUT, new ItemStack(OreContent.CRUSHED.get("iron").get(), 2));

        // Unpowered, the washer reports it and nothing moves.
        washer.work(stack -> recipe);
        // No supply has been offered yet, so work only reports the missing power.
        assertEquals(OreMachineBlockEntity.Status.NO_POWER, washer.status());
        assertEquals(2, washer.slots().stack(OreMachineBlockEntity.INPUT).getCount());

        // The 1,000-tick cap makes a stalled washer fail the assertions below instead of looping
        // forever, and the loop stops as soon as two ores are done.
        for (int tick = 0; tick < 1000 && washer.processed() < 2; tick++) {
            // A fresh supply is offered before every work call, so each step has power available.
            washer.power().acceptElectricity(new ElectricSupply(24_000, 5_000, 120_000, false));
            // The lambda ignores the stack it is given and always answers with the same recipe.
            washer.work(stack -> recipe);
        }
        assertEquals(2, washer.processed());
        assertTrue(washer.slots().stack(OreMachineBlockEntity.INPUT).isEmpty());
        assertEquals(2, washer.slots().stack(OreMachineBlockEntity.OUTPUT).getCount());
        assertEquals(OreContent.WASHED.get("iron").get(), washer.slots().stack(OreMachineBlockEntity.OUTPUT).getItem());
        // Two ores with a byproduct every second item give exactly one nugget.
        assertEquals(1, washer.slots().stack(OreMachineBlockEntity.BYPRODUCT).getCount(), "one nugget per two ores");

        // An empty slot idles the machine.
        washer.work(stack -> recipe);
        // With the input empty, the status is IDLE rather than NO_POWER.
        assertEquals(OreMachineBlockEntity.Status.IDLE, washer.status());
    }
}
