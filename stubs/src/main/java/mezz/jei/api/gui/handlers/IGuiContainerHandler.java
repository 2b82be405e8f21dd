// Stand-in for JEI's mezz.jei.api.gui.handlers.IGuiContainerHandler: only what this project calls.
package mezz.jei.api.gui.handlers;

public class IGuiContainerHandler<T> {
}
