// Stand-in for JEI's mezz.jei.api.helpers.IGuiHelper: only what this project calls.
package mezz.jei.api.helpers;

public interface IGuiHelper {
    mezz.jei.api.gui.drawable.IDrawable createDrawableItemLike(net.minecraft.world.level.ItemLike item);
    mezz.jei.api.gui.drawable.IDrawable getRecipeArrow();
    mezz.jei.api.gui.drawable.IDrawable getRecipePlusSign();
}
