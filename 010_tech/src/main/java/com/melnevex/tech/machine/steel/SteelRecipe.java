/*
 * Defines a data-driven blast furnace recipe made of a metal ingredient and count, a reductant
 * ingredient and count, a result template and a duration in ticks. CODEC reads these from recipe
 * JSON with range checks and defaults. STREAM_CODEC sends the same six values to clients in
 * constructor order. Charge is the two-stack input passed to matches and assemble, and the counts,
 * reductant and ticks are left to whoever reads the accessors.
 */
package com.melnevex.tech.machine.steel;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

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
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * {@code metal + reductant -> result, after a number of ticks}. Matching looks at the metal only.
 */
public final class SteelRecipe implements Recipe<SteelRecipe.Charge> {
    /** The furnace's charge: metal at index 0, reductant at index 1. */
    public record Charge(ItemStack metal, ItemStack reductant) implements RecipeInput {
        /**
         * Any index other than 0, including out-of-range ones, returns the reductant.
         */
        @Override public ItemStack getItem(int index) { return index == 0 ? metal : reductant; }
        @Override public int size() { return 2; }
    }

    /**
     * count and reductant_count accept 1 to 64 and default to 1. ticks accepts 1 to 72000 and
     * defaults to 200, so a JSON without ticks takes 200 ticks. ingredient, reductant and result
     * are required.
     */
    public static final MapCodec<SteelRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Ingredient.CODEC.fieldOf("ingredient").forGetter(SteelRecipe::ingredient),
        ExtraCodecs.intRange(1, 64).optionalFieldOf("count", 1).forGetter(SteelRecipe::count),
        Ingredient.CODEC.fieldOf("reductant").forGetter(SteelRecipe::reductant),
        ExtraCodecs.intRange(1, 64).optionalFieldOf("reductant_count", 1).forGetter(SteelRecipe::reductantCount),
        ItemStackTemplate.CODEC.fieldOf("result").forGetter(SteelRecipe::resultTemplate),
        ExtraCodecs.intRange(1, 72000).optionalFieldOf("ticks", 200).forGetter(SteelRecipe::ticks)
    ).apply(i, SteelRecipe::new));

    /**
     * Field order here must follow the constructor's parameter order, and the VAR_INT fields are
     * not range-checked on read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SteelRecipe> STREAM_CODEC = StreamCodec.composite(
        Ingredient.CONTENTS_STREAM_CODEC, SteelRecipe::ingredient,
        ByteBufCodecs.VAR_INT, SteelRecipe::count,
        Ingredient.CONTENTS_STREAM_CODEC, SteelRecipe::reductant,
        ByteBufCodecs.VAR_INT, SteelRecipe::reductantCount,
        ItemStackTemplate.STREAM_CODEC, SteelRecipe::resultTemplate,
        ByteBufCodecs.VAR_INT, SteelRecipe::ticks,
        SteelRecipe::new
    );

    public static final RecipeSerializer<SteelRecipe> SERIALIZER = new RecipeSerializer<>(CODEC, STREAM_CODEC);

    private final Ingredient ingredient;
    private final Ingredient reductant;
    private final int count;
    private final int reductantCount;
    private final int ticks;
    private final ItemStackTemplate result;
    /**
     * Built lazily by placementInfo(), hence not final.
     */
    private PlacementInfo placementInfo;

    /**
     * This parameter order (ingredient, count, reductant, reductantCount, result, ticks) is what
     * both codecs pass through SteelRecipe::new.
     */
    public SteelRecipe(Ingredient ingredient, int count, Ingredient reductant, int reductantCount,
                       ItemStackTemplate result, int ticks) {
        this.ingredient = ingredient;
        this.count = count;
        this.reductant = reductant;
        this.reductantCount = reductantCount;
        this.result = result;
        this.ticks = ticks;
    }

    public Ingredient ingredient() { return ingredient; }
    public int count() { return count; }
    public Ingredient reductant() { return reductant; }
    public int reductantCount() { return reductantCount; }
    public ItemStackTemplate resultTemplate() { return result; }
    /**
     * Creates a fresh stack from the template on each call, so callers can modify it.
     */
    public ItemStack result() { return result.create(); }
    public int ticks() { return ticks; }

    @Override
    public boolean matches(Charge input, Level level) {
        // Ignores count and reductant, so a single item passing the ingredient matches even when
        // count is 4 and the reductant slot is empty.
        return ingredient.test(input.metal());
    }

    @Override
    public ItemStack assemble(Charge input) {
        // The input is ignored, and the output is always the template's stack.
        return result.create();
    }

    @Override
    public boolean showNotification() {
        // No toast appears when this recipe is unlocked.
        return false;
    }

    @Override
    public String group() {
        return "blast_furnace";
    }

    @Override
    public RecipeSerializer<? extends Recipe<Charge>> getSerializer() {
        return SteelContent.RECIPE_SERIALIZER.get();
    }

    @Override
    public RecipeType<? extends Recipe<Charge>> getType() {
        return SteelContent.RECIPE_TYPE.get();
    }

    @Override
    public PlacementInfo placementInfo() {
        // Computed on first call from the metal and then the reductant, the same order as Charge's
        // indices.
        if (placementInfo == null) placementInfo = PlacementInfo.create(List.of(ingredient, reductant));
        return placementInfo;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        // The recipe book files these under the misc crafting category.
        return RecipeBookCategories.CRAFTING_MISC;
    }
}
