// Stand-in for JEI's mezz.jei.api.constants.RecipeTypes: only what this project calls.
package mezz.jei.api.constants;

public class RecipeTypes {
}
