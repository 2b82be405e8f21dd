package com.melnevex.tech.integration.jei;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.ore.OreMachine;
import com.melnevex.tech.travel.waterlift.BalanceContent;
import com.melnevex.tech.travel.zipline.ZipContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The ore JEI plugin on the items the launcher registered: a page per ore machine with its shipped recipes, and the travel guide with it. */
class OreJeiPluginLaunchTest {

    @Test
    void oreMachinesGetPagesAndTheTravelGuideItsInfo() {
        Launcher launcher = Launcher.start(true);
        Map<IRecipeType<?>, List<?>> pages = new HashMap<>();
        List<Item> info = new ArrayList<>();
        new OreJeiPlugin().registerRecipes(new IRecipeRegistration() {
            // Only the last list given for each recipe type is kept.
            @Override public <T> void addRecipes(IRecipeType<T> type, List<T> recipes) { pages.put(type, recipes); }
            @Override public void addIngredientInfo(ItemLike item, Component... text) { info.add(item.asItem()); }
        });
        // Each page lists the machine's shipped recipes, as the server sent them to the client when the player joined.
        for (OreMachine machine : OreMachine.values()) {
            // The copy is taken from the server's recipes of the machine's own type. The
            // comparison below is order-sensitive.
            List<?> shipped = List.copyOf(launcher.server().getRecipeManager().recipeMap().byType(machine.recipeType()));
            // The non-empty check stops two empty lists from passing as equal.
            assertTrue(!shipped.isEmpty() && shipped.equals(pages.get(OreJeiPlugin.TYPES.get(machine))), machine + " lists " + pages.get(OreJeiPlugin.TYPES.get(machine)));
        }
        // Only the items given info are recorded; their text is not checked.
        assertTrue(info.containsAll(List.of(OreContent.COKE.get(), ZipContent.TROLLEY_ITEM.get(), BalanceContent.CAR_ITEM.get())), info.toString());
    }
}
