/*
 * Lays out Machine Workshop recipes on a grid five slots wide and three tall, centring smaller
 * shapes within it. Ingredients are read row by row from the recipe's flat list, and empty cells
 * get no slot. The result is drawn at a fixed spot on the right.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.tech.workshop.MachineWorkshopRecipe;

import java.util.Optional;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

/** JEI rendering for Machine Workshop shapes, centred in a five-by-three grid. */
final class WorkshopRecipeCategory implements IRecipeCategory<RecipeHolder<MachineWorkshopRecipe>> {
    private final IDrawable icon;

    WorkshopRecipeCategory(IDrawable icon) {
        this.icon = icon;
    }

    @Override
    public RecipeType<RecipeHolder<MachineWorkshopRecipe>> getRecipeType() {
        return MelneVexJeiPlugin.WORKSHOP;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.melnevex_tech.machine_workshop");
    }

    @Override
    public int getWidth() {
        return 154;
    }

    @Override
    public int getHeight() {
        return 62;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<MachineWorkshopRecipe> holder, IFocusGroup focuses) {
        MachineWorkshopRecipe recipe = holder.value();
        // Each unused column shifts the shape right by half a slot (9 pixels). For example, width
        // 3 gives left = 20, so columns sit at 20, 38 and 56. A width above 5 or a height above 3
        // would push the start left of or above the grid origin.
        int left = 2 + (5 - recipe.width()) * 9;
        // For example, height 1 gives top = 39, which places the single row in the middle of the
        // three rows.
        int top = 3 + (3 - recipe.height()) * 9;
        for (int row = 0; row < recipe.height(); row++) {
            for (int column = 0; column < recipe.width(); column++) {
                // The flat list is row-major with width entries per row. It must hold at least
                // width × height entries, or get throws.
                Optional<Ingredient> ingredient = recipe.ingredients().get(row * recipe.width() + column);
                // Empty cells add no slot, so holes in the shape appear as gaps.
                if (ingredient.isPresent()) {
                    builder.addInputSlot(left + column * 18, top + row * 18).setStandardSlotBackground()
                            .add(ingredient.get());
                }
            }
        }
        // y 21 puts the output slot near the vertical centre of the 62-pixel page.
        builder.addOutputSlot(126, 21).setOutputSlotBackground().add(recipe.result());
    }
}
