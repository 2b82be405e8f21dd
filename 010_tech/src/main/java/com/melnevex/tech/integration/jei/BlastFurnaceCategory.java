/*
 * Turns a blast furnace steel recipe into a JEI page. setRecipe fills the three slots: ingredient
 * and reductant as inputs with their required counts, and the result as output. draw then paints
 * the fixed plus and arrow images between those slots and writes a line of text near the bottom of
 * the page.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.tech.machine.steel.SteelRecipe;
import com.melnevex.tech.tier.TierStat;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeHolderType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * JEI category for blast furnace steel recipes: ingredient and reductant, the result, and a
 * line with the duration and the output rate.
 */
final class BlastFurnaceCategory implements IRecipeCategory<RecipeHolder<SteelRecipe>> {

    /**
     * Page size in GUI pixels. H also places the text line at y = H - 14 = 28, below the slot row.
     */
    private static final int W = 150;
    private static final int H = 42;

    private final IRecipeHolderType<SteelRecipe> type;
    private final IDrawable icon;
    private final IDrawable arrow;
    private final IDrawable plus;

    /**
     * Callers pass plus before arrow, which is not the order the fields are declared in.
     */
    BlastFurnaceCategory(IRecipeHolderType<SteelRecipe> type, IDrawable icon, IDrawable plus, IDrawable arrow) {
        this.type = type;
        this.icon = icon;
        this.plus = plus;
        this.arrow = arrow;
    }

    @Override
    public IRecipeHolderType<SteelRecipe> getRecipeType() {
        return this.type;
    }

    public Component getTitle() {
        return Component.translatable("gui.melnevex_tech.blast_furnace");
    }

    public int getWidth() {
        return W;
    }

    public int getHeight() {
        return H;
    }

    public IDrawable getIcon() {
        return this.icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<SteelRecipe> holder, IFocusGroup focuses) {
        // Ingredient and reductant each get their own slot, with the counts the recipe asks for.
        SteelRecipe recipe = holder.value();
        // Slots sit at x = 4, 40 and 110, which leaves room for the plus drawn at x = 25 and the
        // arrow drawn at x = 72.
        slot(builder.addInputSlot(4, 4).setStandardSlotBackground(), recipe.ingredient(), recipe.count());
        slot(builder.addInputSlot(40, 4).setStandardSlotBackground(), recipe.reductant(), recipe.reductantCount());
        builder.addOutputSlot(110, 4).setOutputSlotBackground().add(recipe.result());
    }

    /** A count above one is shown as stacks of that size. */
    private static void slot(IRecipeSlotBuilder slot, Ingredient ingredient, int count) {
        if (count == 1) {
            slot.add(ingredient);
        } else {
            // One stack per item the ingredient accepts, each of size count. For example, a count
            // of 3 gives stacks of 3.
            slot.addItemStacks(ingredient.items().map(item -> new ItemStack(item, count)).toList());
        }
    }

    @Override
    public void draw(RecipeHolder<SteelRecipe> holder, IRecipeSlotsView slots, GuiGraphicsExtractor g, double mouseX, double mouseY) {
        SteelRecipe recipe = holder.value();

        this.plus.draw(g, 25, 8);
        this.arrow.draw(g, 72, 4);

        // Floating-point division keeps fractions. A recipe of 400 ticks yielding 1 item shows
        // 20.0 seconds and 1 * 1200 / 400 = 3.0 items per minute.
        Font font = Minecraft.getInstance().font;
        // Duration in seconds and output per minute (1200 ticks).
        g.text(font, Component.translatable(
                "jei.melnevex_tech.blast_furnace.line",
                TierStat.number(recipe.ticks() / 20.0),
                TierStat.number(recipe.result().getCount() * 1200.0 / recipe.ticks())),
                4, H - 14, 0xFF404040, false);
    }
}
