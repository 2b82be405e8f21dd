// Stand-in for JEI's mezz.jei.common.Internal: only what this project calls.
package mezz.jei.common;

public class Internal {
    private static net.minecraft.world.item.crafting.RecipeMap clientSyncedRecipes = new net.minecraft.world.item.crafting.RecipeMap(java.util.List.of());

    /** The recipes the server last sent to this client. */
    public static net.minecraft.world.item.crafting.RecipeMap getClientSyncedRecipes() { return clientSyncedRecipes; }
    /** Keeps the recipes the server sent this client. */
    public static void setClientSyncedRecipes(net.minecraft.world.item.crafting.RecipeMap recipes) { clientSyncedRecipes = recipes; }
}
