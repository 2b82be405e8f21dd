// Stand-in for JEI's mezz.jei.api.recipe.category.IRecipeCategory: only what this project calls.
package mezz.jei.api.recipe.category;

public interface IRecipeCategory<T> {
    default void getTooltip(mezz.jei.api.gui.builder.ITooltipBuilder tooltip, T recipe, mezz.jei.api.gui.ingredient.IRecipeSlotsView recipeSlotsView, double mouseX, double mouseY) { }
    mezz.jei.api.recipe.types.IRecipeType<T> getRecipeType();
    net.minecraft.network.chat.Component getTitle();
    default int getWidth() { return 0; }
    default int getHeight() { return 0; }
    mezz.jei.api.gui.drawable.IDrawable getIcon();
    void setRecipe(mezz.jei.api.gui.builder.IRecipeLayoutBuilder builder, T recipe, mezz.jei.api.recipe.IFocusGroup focuses);
    default void draw(T recipe, mezz.jei.api.gui.ingredient.IRecipeSlotsView recipeSlotsView, net.minecraft.client.gui.GuiGraphicsExtractor guiGraphics, double mouseX, double mouseY) { }
    default net.minecraft.resources.Identifier getIdentifier(T recipe) { return null; }
}
