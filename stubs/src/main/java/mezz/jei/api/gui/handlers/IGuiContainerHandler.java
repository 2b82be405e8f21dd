// Stand-in for JEI's mezz.jei.api.gui.handlers.IGuiContainerHandler: only what this project calls.
package mezz.jei.api.gui.handlers;

public class IGuiContainerHandler<T> {
    public java.util.List<net.minecraft.client.renderer.Rect2i> getGuiExtraAreas(T containerScreen) {
        return java.util.List.of();
    }
}
