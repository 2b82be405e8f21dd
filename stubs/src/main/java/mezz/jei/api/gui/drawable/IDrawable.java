// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawable: only what this project calls.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
    /**
     * Does nothing here; in JEI each drawable must implement draw.
     */
    default void draw(net.minecraft.client.gui.GuiGraphicsExtractor guiGraphics, int xOffset, int yOffset) { }
}
