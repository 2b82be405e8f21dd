/*
 * Builds MachineWorkshopRecipe and CraftingInput grids directly, with no server, to show that a
 * grid declared wider than five columns is refused. It also checks that
 * WorkshopCrafting.canFitEntirely accepts a result only where the slots given can hold all of it.
 */
package com.melnevex.tech.workshop;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipePattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The workshop's 5 by 3 recipes: no grid wider than the workshop matches; results go out only where they fit. */
class WorkshopRecipeGridTest {

    private static List<ItemStack> row(int filled) {
        List<ItemStack> grid = new ArrayList<>();
        // Makes a list INPUT_SLOTS long: the first filled entries are single iron ingots and the
        // rest are empty.
        for (int i = 0; i < MachineWorkshopBlockEntity.INPUT_SLOTS; i++) grid.add(i < filled ? new ItemStack(Items.IRON_INGOT) : ItemStack.EMPTY);
        return grid;
    }

    @Test
    void aGridWiderThanTheWorkshopNeverMatches() {
        Optional<Ingredient> iron = Optional.of(Ingredient.of(Items.IRON_INGOT));
        MachineWorkshopRecipe recipe = new MachineWorkshopRecipe(
                new ShapedRecipePattern(5, 1, List.of(iron, iron, iron, iron, iron)), new ItemStack(Items.BUCKET));
        assertTrue(recipe.matches(CraftingInput.of(5, 3, row(5)), null));
        // The items are the same as in the passing case, and only the declared width of 6 changes
        // the outcome.
        assertFalse(recipe.matches(CraftingInput.of(6, 3, row(5)), null), "wider than the workshop");
    }

    @Test
    void resultFitsOnlyWithRoom() {
        ItemStack twenty = new ItemStack(Items.STICK, 20);
        // Twenty sticks on a stack of 50 would make 70, over the 64 a stick stack holds, so the
        // result does not fit; an extra empty slot makes room, and a diamond slot cannot take
        // sticks at all.
        assertFalse(WorkshopCrafting.canFitEntirely(twenty, List.of(new ItemStack(Items.STICK, 50))));
        assertTrue(WorkshopCrafting.canFitEntirely(twenty, List.of(new ItemStack(Items.STICK, 50), ItemStack.EMPTY)));
        assertFalse(WorkshopCrafting.canFitEntirely(twenty, List.of(new ItemStack(Items.DIAMOND, 1))));
    }
}
