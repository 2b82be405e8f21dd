/*
 * A shaped recipe type for the workshop: an ingredient pattern plus a result template, readable
 * from data files through CODEC and sent to clients through STREAM_CODEC. The block entity looks
 * it up by WORKSHOP_RECIPE_TYPE, checks it with matches, and writes the result of assemble into
 * its result slot. Patterns up to 5 wide and 3 high fit the workshop grid.
 */
package com.melnevex.tech.workshop;

import com.melnevex.tech.MelneVexTech;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.Level;

public final class MachineWorkshopRecipe implements Recipe<CraftingInput> {
    /**
     * The pattern's fields sit at the top level of the recipe object, next to a "result" field.
     */
    public static final MapCodec<MachineWorkshopRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ShapedRecipePattern.MAP_CODEC.forGetter(MachineWorkshopRecipe::pattern),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(MachineWorkshopRecipe::resultTemplate)
    ).apply(instance, MachineWorkshopRecipe::new));

    /**
     * Network form in the same field order as the constructor, used when recipes are sent to
     * clients.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MachineWorkshopRecipe> STREAM_CODEC =
            StreamCodec.composite(
                    ShapedRecipePattern.STREAM_CODEC,
                    MachineWorkshopRecipe::pattern,
                    ItemStackTemplate.STREAM_CODEC,
                    MachineWorkshopRecipe::resultTemplate,
                    MachineWorkshopRecipe::new);

    public static final RecipeSerializer<MachineWorkshopRecipe> SERIALIZER =
            new RecipeSerializer<>(CODEC, STREAM_CODEC);

    private final ShapedRecipePattern pattern;
    private final ItemStackTemplate result;
    /**
     * Built on first use and then reused for every later call.
     */
    private PlacementInfo placementInfo;

    public MachineWorkshopRecipe(ShapedRecipePattern pattern, ItemStackTemplate result) {
        this.pattern = pattern;
        this.result = result;
    }

    public MachineWorkshopRecipe(ShapedRecipePattern pattern, ItemStack result) {
        // Lets code build a recipe from an ItemStack rather than a template.
        this(pattern, ItemStackTemplate.fromNonEmptyStack(result));
    }

    public ShapedRecipePattern pattern() { return pattern; }
    public ItemStackTemplate resultTemplate() { return result; }
    public ItemStack result() { return result.create(); }
    public int width() { return pattern.width(); }
    public int height() { return pattern.height(); }
    public List<Optional<Ingredient>> ingredients() { return pattern.ingredients(); }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Rejects any grid larger than 5×3; ShapedRecipePattern decides the actual ingredient
        // match.
        return input.width() <= MachineWorkshopBlockEntity.WIDTH
                && input.height() <= MachineWorkshopBlockEntity.HEIGHT
                && pattern.matches(input);
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        // The input does not affect the output; each call creates a new stack from the template,
        // so the slot never shares one with the recipe.
        return result.create();
    }

    @Override
    public boolean showNotification() {
        // Unlocking the recipe shows a notification.
        return true;
    }

    @Override
    public String group() {
        // Recipes with the same group string are shown together in the recipe book.
        return "machine_workshop";
    }

    @Override
    public RecipeSerializer<? extends Recipe<CraftingInput>> getSerializer() {
        return MelneVexTech.WORKSHOP_RECIPE_SERIALIZER.get();
    }

    @Override
    public RecipeType<? extends Recipe<CraftingInput>> getType() {
        return MelneVexTech.WORKSHOP_RECIPE_TYPE.get();
    }

    @Override
    public PlacementInfo placementInfo() {
        if (placementInfo == null) {
            placementInfo = PlacementInfo.createFromOptionals(pattern.ingredients());
        }
        return placementInfo;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        // Listed under the misc crafting category of the recipe book.
        return RecipeBookCategories.CRAFTING_MISC;
    }
}
