/*
 * Runs the assembler's single craft against a small TankStorage used as its item store. A
 * hand-built shaped recipe turns two sticks into a diamond. With three sticks stored, the craft
 * reports CRAFTED, hands back the diamond and leaves one stick plus the diamond in the store. With
 * one stick stored, it reports MISSING, makes nothing and leaves the store exactly as it was.
 */
package com.melnevex.tech.logistics;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The assembler's one craft: ingredients pulled from the store in one transaction, or nothing moves. */
class AssemblerCraftOnceTest {

    /**
     * Builds a one-wide, two-tall pattern of two stick ingredients. The same ingredient list, the
     * result and the 1 by 2 size are passed again to AssemblerCrafting.Recipe, alongside the
     * holder.
     */
    private static AssemblerCrafting.Recipe twoSticksMakeADiamond() {
        Optional<Ingredient> stick = Optional.of(Ingredient.of(Items.STICK));
        CraftingRecipe shaped = new ShapedRecipe(new ShapedRecipePattern(1, 2, List.of(stick, stick)), new ItemStack(Items.DIAMOND));
        RecipeHolder<CraftingRecipe> holder = new RecipeHolder<>(
                ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("test", "diamond")), shaped);
        return new AssemblerCrafting.Recipe(holder, new ItemStack(Items.DIAMOND), 1, 2, List.of(stick, stick));
    }

    /**
     * Puts the sticks into slot 0 inside a committed root transaction, since an uncommitted one
     * rolls the insert back. The change callback does nothing.
     */
    private static TankStorage store(int capacity, int sticks) {
        TankStorage store = new TankStorage(capacity, () -> {});
        try (Transaction tx = Transaction.openRoot()) {
            store.insert(0, ItemResource.of(new ItemStack(Items.STICK)), sticks, tx);
            tx.commit();
        }
        return store;
    }

    @Test
    void craftTakesTheGridAndPutsTheResultBack() {
        TankStorage store = store(16, 3);
        // Passes null as the first argument and an empty list as the last.
        AssemblerCrafting.Craft craft = AssemblerCrafting.craftOnce(null, twoSticksMakeADiamond(), store, List.of());
        assertEquals(AssemblerCrafting.Outcome.CRAFTED, craft.outcome());
        assertTrue(craft.made().is(Items.DIAMOND));
        assertEquals(2, store.total()); // one stick left, one diamond in
    }

    @Test
    void missingIngredientMovesNothing() {
        // One stick against the two the pattern needs.
        TankStorage few = store(16, 1);
        AssemblerCrafting.Craft craft = AssemblerCrafting.craftOnce(null, twoSticksMakeADiamond(), few, List.of());
        assertEquals(AssemblerCrafting.Outcome.MISSING, craft.outcome());
        assertTrue(craft.made().isEmpty());
        // Total is still 1, so the single stick was not taken even though it matched the first
        // cell.
        assertEquals(1, few.total());
    }
}
