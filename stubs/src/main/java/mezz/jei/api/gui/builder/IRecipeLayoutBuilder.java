// Stand-in for JEI's mezz.jei.api.gui.builder.IRecipeLayoutBuilder: only what this project calls.
package mezz.jei.api.gui.builder;

public class IRecipeLayoutBuilder {
}
