// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawable: only what this project calls.
package mezz.jei.api.gui.drawable;

public class IDrawable {
}
