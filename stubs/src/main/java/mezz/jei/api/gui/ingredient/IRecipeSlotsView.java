// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotsView: only what this project calls.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
