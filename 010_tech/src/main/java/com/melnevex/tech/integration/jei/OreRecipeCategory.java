/*
 * Lays out one ore-machine recipe in JEI: an input slot, a result slot, and a byproduct slot only
 * when the recipe has one. It then draws an arrow and a one-line summary below the slots. One
 * class serves every machine; the machine only chooses the title key, while the holder type and
 * icon passed in by the plugin decide which recipes land here.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.tech.machine.ore.OreMachine;
import com.melnevex.tech.machine.ore.OreRecipe;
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
import net.minecraft.world.item.crafting.RecipeHolder;

/** JEI category for an ore machine — items in, result and optional byproduct out */
final class OreRecipeCategory implements IRecipeCategory<RecipeHolder<OreRecipe>> {

    /**
     * Fixed size in pixels. A height of 42 fits the slot row at y 4 and the text line drawn at y
     * 28.
     */
    private static final int W = 150;
    private static final int H = 42;
    /**
     * All slots share one row at SLOT_Y. The arrow drawn at x 44 sits between the input at 8 and
     * the result at 86, with the byproduct at 120.
     */
    private static final int IN_X = 8, OUT_X = 86, BY_X = 120, SLOT_Y = 4;

    private final OreMachine machine;
    private final IRecipeHolderType<OreRecipe> type;
    private final IDrawable icon;
    private final IDrawable arrow;

    OreRecipeCategory(OreMachine machine, IRecipeHolderType<OreRecipe> type, IDrawable icon, IDrawable arrow) {
        this.machine = machine;
        this.type = type;
        this.icon = icon;
        this.arrow = arrow;
    }

    @Override
    public IRecipeHolderType<OreRecipe> getRecipeType() {
        return type;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("family.melnevex_tech." + machine.id());
    }

    @Override
    public int getWidth() {
        return W;
    }

    @Override
    public int getHeight() {
        return H;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<OreRecipe> holder, IFocusGroup focuses) {
        OreRecipe recipe = holder.value();
        IRecipeSlotBuilder input = builder.addInputSlot(IN_X, SLOT_Y).setStandardSlotBackground();
        // With a count of 1, the ingredient is added as is. Otherwise each matching item becomes a
        // stack of the required size, so a count of 3 shows every candidate as a stack of 3.
        if (recipe.count() == 1) {
            input.add(recipe.ingredient());
        } else {
            // a multi-item input is shown as explicit stacks carrying the required count
            input.addItemStacks(recipe.ingredient().items()
                    .map(item -> new ItemStack(item, recipe.count()))
                    .toList());
        }
        // The result stack is added whole, so its count shows in the slot.
        builder.addOutputSlot(OUT_X, SLOT_Y).setOutputSlotBackground().add(recipe.result());
        // The byproduct slot exists only for recipes that have one. Its tooltip adds
        // byproductEvery as an argument to the translation.
        if (recipe.hasByproduct()) {
            builder.addOutputSlot(BY_X, SLOT_Y).setOutputSlotBackground().add(recipe.byproduct())
                    .addRichTooltipCallback((view, tooltip) -> tooltip.add(Component.translatable(
                            "jei.melnevex_tech.ore.byproduct_every", recipe.byproductEvery())));
        }
    }

    @Override
    public void draw(RecipeHolder<OreRecipe> holder, IRecipeSlotsView slots,
                     GuiGraphicsExtractor g, double mouseX, double mouseY) {
        OreRecipe recipe = holder.value();
        arrow.draw(g, 44, SLOT_Y);
        Font font = Minecraft.getInstance().font;
        // With a byproduct, the line gives byproductEvery and the byproduct's name. Otherwise it
        // gives the yield, the input count and the result count.
        Component line = recipe.hasByproduct()
                ? Component.translatable("jei.melnevex_tech.ore.line_byproduct",
                        recipe.byproductEvery(),
                        recipe.byproduct().getHoverName())
                : Component.translatable("jei.melnevex_tech.ore.line",
                        TierStat.number(recipe.yield()), recipe.count(), recipe.result().getCount());
        // The text is drawn at y 28, below the slot row, in opaque dark grey with no shadow.
        g.text(font, line, 4, SLOT_Y + 24, 0xFF404040, false);
    }
}
