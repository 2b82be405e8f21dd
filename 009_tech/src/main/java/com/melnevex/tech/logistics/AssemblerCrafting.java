package com.melnevex.tech.logistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * Pure crafting math for the assembler: indexing a {@link RecipeManager} and pulling
 * ingredients out of an item handler to fill a real crafting grid. No block, energy or
 * networking lives here.
 */
public final class AssemblerCrafting {

    /**
     * One crafting recipe with its result and its grid laid out row by row; a shapeless recipe
     * becomes a single row holding each of its ingredients.
     */
    public record Recipe(RecipeHolder<CraftingRecipe> holder,
                         ItemStack result,
                         int width,
                         int height,
                         List<Optional<Ingredient>> grid) {

        public String id() {
            return holder.id().identifier().toString();
        }

        /** Distinct ingredients this craft draws on, and how many of each one craft uses. */
        public Map<Ingredient, Integer> needs() {
            // Linked map keeps grid order; a slot repeated across the grid is counted once per
            // occurrence.
            Map<Ingredient, Integer> out = new LinkedHashMap<>();
            for (Optional<Ingredient> slot : grid) {
                slot.ifPresent(i -> out.merge(i, 1, Integer::sum));
            }
            return out;
        }
    }

    /** How a craft attempt ended. */
    public enum Outcome { CRAFTED, MISSING, FULL, REFUSED }

    /**
     * @param outcome  what happened
     * @param made     the stack crafted, empty unless {@link Outcome#CRAFTED}
     * @param missing  whichever ingredient had nothing behind it, if that is what stopped it
     */
    public record Craft(Outcome outcome, ItemStack made, @Nullable Ingredient missing) {}

    /** Index for the most recently indexed recipe manager. */
    private static final Map<RecipeManager, Map<Item, List<Recipe>>> INDEX =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private AssemblerCrafting() {}

    /**
     * The crafting recipes a recipe manager holds, grouped by what they make. Only shaped and
     * shapeless recipes are indexed; other crafting recipes are skipped.
     */
    public static Map<Item, List<Recipe>> index(RecipeManager manager) {
        // The map is keyed by identity, so only the same manager instance reuses a built index; a
        // reloaded manager rebuilds.
        Map<Item, List<Recipe>> known = INDEX.get(manager);
        if (known != null) {
            return known;
        }
        Map<Item, List<Recipe>> built = new HashMap<>();
        for (RecipeHolder<CraftingRecipe> holder : manager.recipeMap().byType(RecipeType.CRAFTING)) {
            Recipe r = describe(holder);
            if (r != null) {
                built.computeIfAbsent(r.result().getItem(), k -> new ArrayList<>()).add(r);
            }
        }
        for (List<Recipe> list : built.values()) {
            // Stable order by recipe id.
            list.sort(Comparator.comparing(Recipe::id));
        }
        // Clearing before put keeps only one manager's index alive; an index built for a replaced
        // manager is dropped rather than held.
        synchronized (INDEX) {
            INDEX.clear();
            INDEX.put(manager, built);
        }
        return built;
    }

    private static @Nullable Recipe describe(RecipeHolder<CraftingRecipe> holder) {
        CraftingRecipe value = holder.value();
        // Skip recipes that can never be placed in a grid.
        if (value.placementInfo().isImpossibleToPlace()) {
            return null;
        }
        Recipe r;
        if (value instanceof ShapedRecipe shaped) {
            // Assembling against an empty input gives the displayed result; recipes whose result
            // depends on the grid may yield empty here and are dropped at the end.
            r = new Recipe(holder, shaped.assemble(CraftingInput.EMPTY),
                    shaped.getWidth(), shaped.getHeight(), shaped.getIngredients());
        } else if (value instanceof ShapelessRecipe shapeless) {
            List<Optional<Ingredient>> grid = new ArrayList<>();
            for (Ingredient i : shapeless.placementInfo().ingredients()) {
                grid.add(Optional.of(i));
            }
            // A shapeless recipe becomes one row as wide as its ingredient count, e.g. three
            // ingredients give a 3x1 grid.
            r = new Recipe(holder, shapeless.assemble(CraftingInput.EMPTY), grid.size(), 1, grid);
        } else {
            return null;
        }
        return r.result().isEmpty() ? null : r;
    }

    public static List<Recipe> recipesFor(RecipeManager manager, Item item) {
        return index(manager).getOrDefault(item, List.of());
    }

    public static @Nullable Recipe byId(RecipeManager manager, String id) {
        for (List<Recipe> list : index(manager).values()) {
            for (Recipe r : list) {
                if (r.id().equals(id)) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Craftable items matching a search. Matches what the item is called and what it is
     * registered as; items whose name starts with the search sort first, then by name.
     */
    public static List<Item> find(RecipeManager manager, String text, int limit) {
        String want = text.toLowerCase(java.util.Locale.ROOT).trim();
        List<Item> hits = new ArrayList<>();
        for (Item item : index(manager).keySet()) {
            // An empty or blank search matches every craftable item.
            if (want.isEmpty()
                    || name(item).toLowerCase(java.util.Locale.ROOT).contains(want)
                    || BuiltInRegistries.ITEM.getKey(item).toString().contains(want)) {
                hits.add(item);
            }
        }
        hits.sort(Comparator
                .<Item>comparingInt(i -> name(i).toLowerCase(java.util.Locale.ROOT).startsWith(want) ? 0 : 1)
                .thenComparing(AssemblerCrafting::name));
        // A limit larger than the hit count returns all hits; the returned list is a view over the
        // sorted list.
        return hits.subList(0, Math.min(limit, hits.size()));
    }

    /** The item's display name, plain text. */
    public static String name(Item item) {
        return new ItemStack(item).getHoverName().getString();
    }

    /** The item's registry id, {@code namespace:path}. */
    public static String id(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    // --- crafting -------------------------------------------------------------------------

    /**
     * Try to craft a recipe once.
     *
     * <p>First checks that the recipe's own {@code matches} accepts the laid-out grid, so a
     * grid it would reject never reaches the store and consumes nothing. Then, in one
     * transaction, extracts everything the grid needs and inserts the result and the items the
     * grid hands back; if either side cannot be served the whole transaction is rolled back.
     *
     * @param prefer  items tried first for each ingredient
     */
    public static Craft craftOnce(Level level, Recipe recipe, ResourceHandler<ItemResource> store,
                                  List<Item> prefer) {
        // What the store holds, per resource, so each ingredient slot plans against the grid it
        // has already laid rather than against the store as it stood before the craft.
        Map<ItemResource, Long> stock = new LinkedHashMap<>();
        // Several slots can hold the same resource, so their amounts are summed into one entry.
        for (int i = 0; i < store.size(); i++) {
            ItemResource r = store.getResource(i);
            if (!r.isEmpty()) {
                stock.merge(r, store.getAmountAsLong(i), Long::sum);
            }
        }

        // Lay the grid out, one resource per ingredient slot.
        List<ItemStack> laid = new ArrayList<>(recipe.grid().size());
        Map<ItemResource, Integer> taken = new LinkedHashMap<>();
        for (Optional<Ingredient> slot : recipe.grid()) {
            if (slot.isEmpty()) {
                laid.add(ItemStack.EMPTY);
                continue;
            }
            ItemResource pick = pick(slot.get(), stock, taken, prefer);
            // Reported before any extraction, so the store is untouched when an ingredient is
            // absent.
            if (pick == null) {
                return new Craft(Outcome.MISSING, ItemStack.EMPTY, slot.get());
            }
            taken.merge(pick, 1, Integer::sum);
            laid.add(pick.toStack(1));
        }

        CraftingInput input = CraftingInput.of(recipe.width(), recipe.height(), laid);
        CraftingRecipe value = recipe.holder().value();

        // The same check the crafting menu makes before showing a result.
        if (!value.matches(input, level)) {
            return new Craft(Outcome.REFUSED, ItemStack.EMPTY, null);
        }
        ItemStack made = value.assemble(input);
        if (made.isEmpty()) {
            return new Craft(Outcome.REFUSED, ItemStack.EMPTY, null);
        }

        // Everything the store gets back: the result, and what the grid hands back (such as
        // buckets). Computed before anything is committed so a full store refuses the craft
        // instead of losing items.
        List<ItemStack> back = new ArrayList<>();
        // Copied so the stack handed back in the result is not the one whose count the insert
        // reads.
        back.add(made.copy());
        for (ItemStack left : value.getRemainingItems(input)) {
            if (!left.isEmpty()) {
                back.add(left);
            }
        }

        try (Transaction tx = Transaction.openRoot()) {
            for (Map.Entry<ItemResource, Integer> e : taken.entrySet()) {
                // A short extract means the stock changed since it was counted; returning before
                // commit rolls back every extract already made in this transaction.
                if (store.extract(e.getKey(), e.getValue(), tx) != e.getValue()) {
                    return new Craft(Outcome.MISSING, ItemStack.EMPTY, null);
                }
            }
            for (ItemStack s : back) {
                // The result and leftovers go in under the same transaction, so a store that
                // cannot take all of them gets back every extracted item and loses nothing.
                if (store.insert(ItemResource.of(s), s.getCount(), tx) != s.getCount()) {
                    return new Craft(Outcome.FULL, ItemStack.EMPTY, null);
                }
            }
            tx.commit();
        }
        return new Craft(Outcome.CRAFTED, made, null);
    }

    /**
     * Some resource in the store that the ingredient accepts and that has something left after
     * this craft's own grid claims are set aside. Preference goes to earlier {@code prefer}
     * items, then to resources without a component patch, and within that to the resource with
     * the most left.
     */
    private static @Nullable ItemResource pick(Ingredient ingredient,
                                               Map<ItemResource, Long> stock,
                                               Map<ItemResource, Integer> taken,
                                               List<Item> prefer) {
        ItemResource best = null;
        int bestRank = Integer.MAX_VALUE;
        long bestLeft = 0;
        for (Map.Entry<ItemResource, Long> e : stock.entrySet()) {
            ItemResource r = e.getKey();
            // Subtract what earlier slots of this same grid already claimed, so two slots needing
            // one item are not both planned against a single stack in store.
            long left = e.getValue() - taken.getOrDefault(r, 0);
            if (left <= 0) {
                continue;
            }
            if (!ingredient.test(r.toStack(1))) {
                continue;
            }
            int preferred = prefer.indexOf(r.getItem());
            // Preference position counts double so it always outweighs the patch bit: with two
            // preferred items, a patched second choice ranks 3, ahead of an unpreferred plain item
            // at 4.
            int rank = (preferred >= 0 ? preferred : prefer.size()) * 2
                    + (r.isComponentsPatchEmpty() ? 0 : 1);
            // Ties on rank go to the resource with the most left, keeping smaller stacks for other
            // ingredients.
            if (rank < bestRank || (rank == bestRank && left > bestLeft)) {
                best = r;
                bestRank = rank;
                bestLeft = left;
            }
        }
        return best;
    }
}
