/*
 * Registers one JEI category for each OreMachine value plus one blast-furnace category, lists the
 * recipes the client received under each, and adds info pages and crafting stations. The static
 * TYPES map and BLAST_FURNACE type are built once when the class loads. All three registration
 * methods share them, so each category, its recipes and its catalysts all meet under the same
 * holder type. Only tiers that TierContent reports as available get info pages or act as
 * catalysts.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.ore.OreContent;
import com.melnevex.tech.machine.ore.OreMachine;
import com.melnevex.tech.machine.ore.OreMachineBlock;
import com.melnevex.tech.machine.ore.OreMachineTier;
import com.melnevex.tech.machine.ore.OreRecipe;
import com.melnevex.tech.machine.steel.SteelContent;
import com.melnevex.tech.machine.steel.SteelRecipe;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TierStat;

import java.util.EnumMap;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.types.IRecipeHolderType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.common.Internal;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.crafting.RecipeMap;

/**
 * JEI integration for the ore processing machines and the blast furnace: one category per
 * ore machine, recipe type ids in the "melnevex_tech" namespace.
 */
@JeiPlugin
public final class OreJeiPlugin implements IModPlugin {

    /**
     * Identifies the plugin itself to JEI. It is separate from the recipe type ids built below,
     * which share its namespace.
     */
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_tech", "ore_processing");

    /**
     * The static block fills this with an entry for every OreMachine value, so the TYPES.get calls
     * in the loops below always find one.
     */
    static final Map<OreMachine, IRecipeHolderType<OreRecipe>> TYPES = new EnumMap<>(OreMachine.class);

    static {
        for (OreMachine machine : OreMachine.values()) {
            // Each type id is "melnevex_tech:" followed by machine.id(). The category title and
            // info-page keys reuse the same id.
            TYPES.put(machine, IRecipeHolderType.create(Identifier.fromNamespaceAndPath("melnevex_tech", machine.id())));
        }
    }

    static final IRecipeHolderType<SteelRecipe> BLAST_FURNACE =
            IRecipeHolderType.create(Identifier.fromNamespaceAndPath("melnevex_tech", "blast_furnace"));

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        for (OreMachine machine : OreMachine.values()) {
            // The category icon is the machine's first-tier item. orElseThrow makes a missing
            // first-tier item fail category registration outright, and the cast assumes that item
            // is a BlockItem.
            BlockItem first = (BlockItem) OreContent.family(machine).item(machine.first()).orElseThrow().get();
            registration.addRecipeCategories(new OreRecipeCategory(
                    machine, TYPES.get(machine), gui.createDrawableItemLike(first), gui.getRecipeArrow()));
        }
        // The blast furnace category also receives a plus-sign drawable alongside the arrow, with
        // the hearth item as its icon.
        registration.addRecipeCategories(new BlastFurnaceCategory(
                BLAST_FURNACE,
                gui.createDrawableItemLike(SteelContent.BLAST_FURNACE_HEARTH_ITEM.get()),
                gui.getRecipePlusSign(),
                gui.getRecipeArrow()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Recipes are read from the recipe map synced to the client, so only recipes the server
        // sent appear.
        RecipeMap synced = Internal.getClientSyncedRecipes();
        for (OreMachine machine : OreMachine.values()) {
            // Recipes of the machine's game recipe type are filed under that machine's JEI holder
            // type from TYPES.
            registration.addRecipes(TYPES.get(machine), synced.byType(machine.recipeType()).stream().toList());

            // info pages on the machine blocks themselves — every available tier of this family
            TierFamily<OreMachineTier, OreMachineBlock> family = OreContent.family(machine);
            for (Tier tier : family.tiers()) {
                // Unavailable tiers get no info page; registerRecipeCatalysts applies the same
                // filter.
                if (!TierContent.available(tier)) {
                    continue;
                }
                OreMachineTier spec = family.spec(tier);
                // The translation takes four arguments: the tier label, items per minute, joules
                // per item and watts. Joules are rounded to a whole number, so 12.6 shows as 13.
                registration.addIngredientInfo(
                        family.block(tier).orElseThrow().get(),
                        Component.translatable("jei.melnevex_tech." + machine.id() + "_info",
                                tier.label(),
                                TierStat.number(spec.itemsPerMinute()),
                                Math.round(spec.joulesPerItem()),
                                TierStat.number(spec.watts())));
            }
        }
        // Blast furnace recipes are found through the steel recipe type and filed under
        // BLAST_FURNACE.
        registration.addRecipes(BLAST_FURNACE, synced.byType(SteelContent.RECIPE_TYPE.get()).stream().toList());
        registration.addIngredientInfo(
                SteelContent.BLAST_FURNACE_HEARTH_ITEM.get(),
                Component.translatable("jei.melnevex_tech.blast_furnace_hearth_info"));
        registration.addIngredientInfo(
                SteelContent.REFRACTORY_BRICKS_ITEM.get(),
                Component.translatable("jei.melnevex_tech.refractory_bricks_info"));

        registration.addIngredientInfo(
                OreContent.COKE.get(),
                Component.translatable("jei.melnevex_tech.coke_info"));
        // Every metal gets two info pages, one for crushed and one for washed. All metals share
        // the same two texts.
        for (String metal : OreContent.METALS) {
            registration.addIngredientInfo(
                    OreContent.CRUSHED.get(metal).get(),
                    Component.translatable("jei.melnevex_tech.crushed_info"));
            registration.addIngredientInfo(
                    OreContent.WASHED.get(metal).get(),
                    Component.translatable("jei.melnevex_tech.washed_info"));
        }
        // Travel entries are added through this same registration object.
        com.melnevex.tech.travel.TravelJei.register(registration);
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        for (OreMachine machine : OreMachine.values()) {
            TierFamily<OreMachineTier, OreMachineBlock> family = OreContent.family(machine);
            for (Tier tier : family.tiers()) {
                // Each available tier's item is a crafting station, so looking up any of them
                // opens this machine's category.
                if (TierContent.available(tier)) {
                    // every available tier machine of the family catalyses the category
                    registration.addCraftingStation(
                            TYPES.get(machine), family.item(tier).orElseThrow().get());
                }
            }
        }
        // Only the hearth item is a catalyst for the blast furnace category.
        registration.addCraftingStation(BLAST_FURNACE, SteelContent.BLAST_FURNACE_HEARTH_ITEM.get());
    }
}
