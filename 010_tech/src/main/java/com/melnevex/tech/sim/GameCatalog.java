package com.melnevex.tech.sim;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;

import org.jspecify.annotations.Nullable;

/**
 * The catalog of a running server: stack sizes and tags from the item registry, fuel values from
 * the level, smelting from the recipe manager; no former recipe is known to it. Answers never change
 * during a run, which is what lets {@link CachedCatalog} memoise them.
 */
public final class GameCatalog implements Catalog {

    private final RecipeManager recipes;
    private final ServerLevel level;
    private final ItemKeys keys = new ItemKeys();

    /** The registries are those the recipes were read with; lookups go through the level's. */
    public GameCatalog(RecipeManager recipes, ServerLevel level, RegistryAccess registries) {
        this.recipes = recipes;
        this.level = level;
    }

    public ItemKeys keys() {
        return keys;
    }

    private ItemStack one(String item) {
        return keys.stack(item, 1);
    }

    @Override
    public int maxStack(String item) {
        ItemStack stack = one(item);
        // An item the keys do not resolve gives an empty stack and falls back to
        // ABSOLUTE_MAX_STACK.
        return stack.isEmpty() ? ABSOLUTE_MAX_STACK : stack.getMaxStackSize();
    }

    @Override
    public boolean hasTag(String item, String tag) {
        // A malformed tag string throws from Identifier.parse rather than answering false.
        return one(item).is(TagKey.create(Registries.ITEM, Identifier.parse(tag)));
    }

    @Override
    public int formerFuelTicks(String item) {
        ItemStack stack = one(item);
        // Burn time comes from the level's fuel values; an unknown item burns for 0.
        return stack.isEmpty() ? 0 : level.fuelValues().burnDuration(stack);
    }

    @Override
    public @Nullable FormerRecipe formerRecipe(String key) {
        // Always null: this catalog knows no former recipe.
        return null;
    }

    @Override
    public @Nullable Smelt smelt(String item) {
        ItemStack stack = one(item);
        if (stack.isEmpty()) return null;
        // Takes the first smelting recipe that matches a single item and assembles it. An empty
        // result counts as no smelt, and the result's count is kept.
        return recipes.getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), level)
                .map(holder -> holder.value().assemble(new SingleRecipeInput(stack)))
                .filter(result -> !result.isEmpty())
                .map(result -> new Smelt(keys.key(result), result.getCount()))
                .orElse(null);
    }
}
