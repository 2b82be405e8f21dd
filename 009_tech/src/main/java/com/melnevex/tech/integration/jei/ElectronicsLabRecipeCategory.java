/*
 * Draws the Electronics Lab JEI page. Inputs fill a grid seven slots wide, row by row, and outputs
 * stack down a fixed column at the right. The recipe's description key appears as a tooltip.
 * Identifiers are formed from the recipe id under the electronics_lab path.
 */
package com.melnevex.tech.integration.jei;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** JEI page for the etch-and-assemble Electronics Lab and its circuit blueprints. */
final class ElectronicsLabRecipeCategory implements IRecipeCategory<ElectronicsLabJeiRecipe> {
    /**
     * Item icon built by the plugin from the small lab block.
     */
    private final IDrawable icon;

    ElectronicsLabRecipeCategory(IDrawable icon) {
        this.icon = icon;
    }

    @Override
    public RecipeType<ElectronicsLabJeiRecipe> getRecipeType() {
        return MelneVexJeiPlugin.ELECTRONICS_LAB;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.melnevex_tech.electronics_lab");
    }

    @Override
    public int getWidth() {
        // The width leaves room for seven 18-pixel input columns starting at x 4, then the output
        // column at x 142.
        return 176;
    }

    @Override
    public int getHeight() {
        return 78;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, ElectronicsLabJeiRecipe recipe, IFocusGroup focuses) {
        for (int i = 0; i < recipe.inputs().size(); i++) {
            // Inputs wrap after seven columns. For example, i = 8 gives column 1, row 1, so the
            // slot is at x 22, y 28.
            int x = 4 + (i % 7) * 18;
            int y = 10 + (i / 7) * 18;
            builder.addInputSlot(x, y).setStandardSlotBackground().add(recipe.inputs().get(i));
        }
        for (int i = 0; i < recipe.outputs().size(); i++) {
            // Outputs stack downward from y 19 in 18-pixel steps. The etchant entry's two outputs
            // land at y 19 and y 37.
            builder.addOutputSlot(142, 19 + i * 18).setOutputSlotBackground().add(recipe.outputs().get(i));
        }
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, ElectronicsLabJeiRecipe recipe, IRecipeSlotsView slots, double mouseX, double mouseY) {
        // The same translated description is added no matter which slot or point is hovered.
        tooltip.add(Component.translatable(recipe.descriptionKey()));
    }

    @Override
    public Identifier getIdentifier(ElectronicsLabJeiRecipe recipe) {
        // The path is built only from the recipe id, so two entries sharing an id would share an
        // identifier.
        return Identifier.fromNamespaceAndPath("melnevex_tech", "electronics_lab/" + recipe.id());
    }
}
