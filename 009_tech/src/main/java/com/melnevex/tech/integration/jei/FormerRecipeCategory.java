/*
 * Shows each forming recipe as a single input slot and a single output slot on a small Coal-Metal
 * Former page. The input preview is the default stack of the recipe's preview item, resized to the
 * required count. The identifier comes from the recipe's key field.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.tech.machine.FormingRecipe;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Forming recipe shown as a Coal-Metal Former processing page in JEI. */
final class FormerRecipeCategory implements IRecipeCategory<FormingRecipe> {
    private final IDrawable icon;

    FormerRecipeCategory(IDrawable icon) {
        this.icon = icon;
    }

    @Override
    public RecipeType<FormingRecipe> getRecipeType() {
        return MelneVexJeiPlugin.FORMING;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.melnevex_tech.forming");
    }

    @Override
    public int getWidth() {
        return 132;
    }

    @Override
    public int getHeight() {
        // The 42-pixel height leaves the 18-pixel slots at y 13 roughly centred vertically.
        return 42;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, FormingRecipe recipe, IFocusGroup focuses) {
        builder.addInputSlot(12, 13).setStandardSlotBackground()
                .add(recipe.previewInput.getDefaultInstance().copyWithCount(recipe.inputCount));
        builder.addOutputSlot(102, 13).setOutputSlotBackground().add(recipe.result());
    }

    @Override
    public Identifier getIdentifier(FormingRecipe recipe) {
        // Uses the recipe's key rather than any registry name, under the forming path.
        return Identifier.fromNamespaceAndPath("melnevex_tech", "forming/" + recipe.key);
    }
}
