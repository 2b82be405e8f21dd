// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotView: only what this project calls.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotView {
}
