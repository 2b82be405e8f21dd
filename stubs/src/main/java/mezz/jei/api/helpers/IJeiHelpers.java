// Stand-in for JEI's mezz.jei.api.helpers.IJeiHelpers: only what this project calls.
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
