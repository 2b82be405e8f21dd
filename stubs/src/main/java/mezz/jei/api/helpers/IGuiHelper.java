// Stand-in for JEI's mezz.jei.api.helpers.IGuiHelper: only what this project calls.
package mezz.jei.api.helpers;

public class IGuiHelper {
}
