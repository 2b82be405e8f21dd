// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback: only what this project calls.
package mezz.jei.api.gui.ingredient;

@FunctionalInterface
public interface IRecipeSlotRichTooltipCallback {
    void onRichTooltip(IRecipeSlotView recipeSlotView, mezz.jei.api.gui.builder.ITooltipBuilder tooltip);
}
