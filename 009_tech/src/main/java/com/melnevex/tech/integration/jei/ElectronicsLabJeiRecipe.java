/*
 * Builds the display-only Electronics Lab entries that JEI lists. There is one entry for each
 * blueprint, followed by a fixed etchant-processing entry. Each entry carries an id that becomes
 * part of its JEI identifier, plus input and output stacks for the category's slot layout. It also
 * holds a translation key that the category shows as a tooltip.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.tech.electronics.Blueprint;
import com.melnevex.tech.electronics.ElectronicsContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Synthetic recipe shown in JEI for Electronics Lab blueprints and etchant processing.
 */
record ElectronicsLabJeiRecipe(
        String id,
        List<ItemStack> inputs,
        List<ItemStack> outputs,
        String descriptionKey) {
    /**
     * Returns blueprints in the order Blueprint.all() yields them, with the etchant entry appended
     * last, as an unmodifiable copy.
     */
    static List<ElectronicsLabJeiRecipe> all() {
        List<ElectronicsLabJeiRecipe> out = new ArrayList<>();
        for (Blueprint b : Blueprint.all()) out.add(of(b));
        out.add(new ElectronicsLabJeiRecipe(
                "etchant_processing",
                List.of(new ItemStack(ElectronicsContent.SALT.get()), new ItemStack(Items.IRON_INGOT), new ItemStack(Items.WATER_BUCKET)),
                List.of(new ItemStack(ElectronicsContent.ETCHANT.get()), new ItemStack(Items.BUCKET)),
                "jei.melnevex_tech.electronics.etchant_info"));
        return List.copyOf(out);
    }

    /**
     * The inputs are always a blank board, then etchant, then one stack per blueprint part with
     * its count. For example, a blueprint with two parts gives four input stacks. Built-in
     * blueprints get the plain info key, and the others get the research variant.
     */
    static ElectronicsLabJeiRecipe of(Blueprint b) {
        List<ItemStack> inputs = new ArrayList<>();
        inputs.add(new ItemStack(ElectronicsContent.BLANK_CIRCUIT_BOARD.get()));
        inputs.add(new ItemStack(ElectronicsContent.ETCHANT.get()));
        // Part stacks follow the iteration order of the parts map, which sets their slot order on
        // the page.
        b.parts().forEach((item, n) -> inputs.add(new ItemStack(item.get(), n)));
        return new ElectronicsLabJeiRecipe(
                b.id(),
                List.copyOf(inputs),
                List.of(b.result()),
                b.builtIn() ? "jei.melnevex_tech.electronics.blueprint_info" : "jei.melnevex_tech.electronics.blueprint_research_info");
    }
}
