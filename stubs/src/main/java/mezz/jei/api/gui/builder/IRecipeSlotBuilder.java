// Stand-in for JEI's mezz.jei.api.gui.builder.IRecipeSlotBuilder: only what this project calls.
package mezz.jei.api.gui.builder;

public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder setStandardSlotBackground();
    IRecipeSlotBuilder setOutputSlotBackground();
    IRecipeSlotBuilder add(net.minecraft.world.item.ItemStack stack);
    IRecipeSlotBuilder add(net.minecraft.world.item.crafting.Ingredient ingredient);
    IRecipeSlotBuilder addRichTooltipCallback(mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback callback);
    IRecipeSlotBuilder addItemStacks(java.util.List<net.minecraft.world.item.ItemStack> stacks);
}
