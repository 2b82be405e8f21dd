/*
 * Describes one recipe for a single machine family: an ingredient, how many input items make one
 * result, a result template, and an optional byproduct granted once per byproductEvery items. The
 * family is not encoded; serializer(machine) captures it in the constructors of both codecs, and
 * getSerializer and getType are looked up from it. matches tests only the ingredient, so the input
 * count and output room are left to whoever runs the recipe.
 */
package com.melnevex.tech.machine.ore;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/**
 * A single-ingredient recipe for one {@link OreMachine} family, with an optional byproduct.
 */
public final class OreRecipe implements Recipe<SingleRecipeInput> {
    /**
     * Comes from the serializer that decoded this recipe, not from the recipe data.
     */
    private final OreMachine machine;
    private final Ingredient ingredient;

    /** Input items needed per result. */
    private final int count;

    private final ItemStackTemplate result;

    /** Optional extra output. */
    private final Optional<ItemStackTemplate> byproduct;

    /** One byproduct per this many items; at least 1. */
    private final int byproductEvery;

    /** Built lazily from the ingredient. */
    private PlacementInfo placementInfo;

    public OreRecipe(
            OreMachine machine, Ingredient ingredient, int count,
            ItemStackTemplate result, Optional<ItemStackTemplate> byproduct, int byproductEvery
    ) {
        this.machine = machine;
        this.ingredient = ingredient;
        this.count = count;
        this.result = result;
        this.byproduct = byproduct;
        // A zero or negative value becomes 1. The JSON codec already limits decoded values to
        // 1..10000, but the network codec reads a plain VAR_INT.
        this.byproductEvery = Math.max(1, byproductEvery);
    }

    static RecipeSerializer<OreRecipe> serializer(OreMachine machine) {
        // JSON form: count defaults to 1 and must be 1..64; byproduct may be omitted, giving an
        // empty Optional; byproduct_every defaults to 1 and must be 1..10000.
        MapCodec<OreRecipe> codec = RecordCodecBuilder.mapCodec(i -> i.group(
                Ingredient.CODEC.fieldOf("ingredient").forGetter(OreRecipe::ingredient),
                ExtraCodecs.intRange(1, 64).optionalFieldOf("count", 1).forGetter(OreRecipe::count),
                ItemStackTemplate.CODEC.fieldOf("result").forGetter(OreRecipe::resultTemplate),
                ItemStackTemplate.CODEC.optionalFieldOf("byproduct").forGetter(OreRecipe::byproductTemplate),
                ExtraCodecs.intRange(1, 10000).optionalFieldOf("byproduct_every", 1)
                        .forGetter(OreRecipe::byproductEvery)
        ).apply(i, (ingredient, count, result, byproduct, every) ->
                new OreRecipe(machine, ingredient, count, result, byproduct, every)));

        // Network form: fields are written and read in this exact order, so both ends must agree;
        // neither VAR_INT is range-checked here.
        StreamCodec<RegistryFriendlyByteBuf, OreRecipe> streamCodec = StreamCodec.composite(
                Ingredient.CONTENTS_STREAM_CODEC, OreRecipe::ingredient,
                ByteBufCodecs.VAR_INT, OreRecipe::count,
                ItemStackTemplate.STREAM_CODEC, OreRecipe::resultTemplate,
                ByteBufCodecs.optional(ItemStackTemplate.STREAM_CODEC), OreRecipe::byproductTemplate,
                ByteBufCodecs.VAR_INT, OreRecipe::byproductEvery,
                (ingredient, count, result, byproduct, every) ->
                        new OreRecipe(machine, ingredient, count, result, byproduct, every));
        return new RecipeSerializer<>(codec, streamCodec);
    }

    public OreMachine machine() {
        return machine;
    }

    public Ingredient ingredient() {
        return ingredient;
    }

    public int count() {
        return count;
    }

    public ItemStackTemplate resultTemplate() {
        return result;
    }

    public ItemStack result() {
        // Builds a new stack on each call, so callers may modify it.
        return result.create();
    }

    public Optional<ItemStackTemplate> byproductTemplate() {
        return byproduct;
    }

    public ItemStack byproduct() {
        // Gives EMPTY when the recipe has no byproduct.
        return byproduct.map(ItemStackTemplate::create).orElse(ItemStack.EMPTY);
    }

    public int byproductEvery() {
        return byproductEvery;
    }

    public boolean hasByproduct() {
        return byproduct.isPresent();
    }

    /** Output units returned per unit of ore. */
    public double yield() {
        // Result count over input count: a result of 2 from 1 ore gives 2.0, and a result of 1
        // from 2 ore gives 0.5.
        return result.count() / (double) count;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // Only the item is tested against the ingredient; the stack size is not compared with
        // count.
        return ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input) {
        // The input does not affect the output; the same stack as result() is returned.
        return result.create();
    }

    @Override
    public boolean showNotification() {
        return false;
    }

    @Override
    public String group() {
        // Recipes of the same family share a recipe book group.
        return machine.id();
    }

    @Override
    public RecipeSerializer<? extends Recipe<SingleRecipeInput>> getSerializer() {
        return OreContent.serializer(machine);
    }

    @Override
    public RecipeType<? extends Recipe<SingleRecipeInput>> getType() {
        return machine.recipeType();
    }

    @Override
    public PlacementInfo placementInfo() {
        // Built on first use and then reused for every later call.
        if (placementInfo == null) {
            placementInfo = PlacementInfo.create(ingredient);
        }
        return placementInfo;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        // Every ore recipe uses the same fixed recipe book category.
        return RecipeBookCategories.CRAFTING_MISC;
    }
}
