/*
 * A fire practice block that makes Embers, its reagent, while it burns the fuel it is fed.
 * Clicking it with coal, charcoal, a coal block, or a burnable log or plank adds burn ticks to its
 * PracticeBlockEntity through useExtra. rate reads back whether that entity is burning and doubles
 * the yield when the biome's base temperature is below COLD_BELOW. why explains the same state in
 * words, with the remaining fuel shown in seconds.
 */
package com.melnevex.magic.school.fire;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The Hearth, the fire practice block. Fed fuel burns in it and leaves Embers; a hearth fed in
 * the cold works harder, since the fire's heat is worth more there.
 */
public final class HearthBlock extends PracticeBlock {

    /** Embers a minute while burning. */
    public static final double EMBERS_A_MINUTE = 0.5;
    /** The rate doubles below this temperature (snowy and cold biomes). */
    public static final float COLD_BELOW = 0.15f;
    /** Burn ticks per fuel item: coal and charcoal; logs and planks burn less. */
    public static final int COAL_TICKS = 1600;
    /**
     * Logs and planks give 300 ticks each, under a fifth of a coal's 1600.
     */
    public static final int WOOD_TICKS = 300;

    public HearthBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override public School school() { return School.FIRE; }
    @Override public Item reagent() { return ElementsContent.EMBER.get(); }

    static boolean cold(ServerLevel level, BlockPos pos) {
        return level.getBiome(pos).value().getBaseTemperature() < COLD_BELOW;
    }

    /** The rate while burning, doubled in the cold. */
    public static double rateAt(boolean burning, boolean cold) {
        // Burning in the cold gives 0.5 × 2 = 1.0 Ember a minute and burning elsewhere gives 0.5;
        // a hearth that is not burning gives 0 whatever the weather.
        return burning ? EMBERS_A_MINUTE * (cold ? 2 : 1) : 0.0;
    }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // Whether it is burning comes from the block entity's burn(20), and cold is judged from
        // the biome at this position.
        return rateAt(practice.burn(20), cold(level, pos));
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // An empty hearth is reported as cold before the biome is looked at. Otherwise the fuel,
        // held in ticks, is shown in seconds, so one coal's 1600 ticks reads 80.
        if (practice.fuel() <= 0) return say("hearth.cold", reagentName());
        boolean cold = cold(level, pos);
        return say(cold ? "hearth.winter" : "hearth.burning", perMinute(rateAt(true, cold)), reagentName(),
                practice.fuel() / 20);
    }

    static int fuelTicks(ItemStack stack) {
        if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) return COAL_TICKS;
        // A coal block counts as nine coal, 14400 ticks. Coal items are matched before the wood
        // tags.
        if (stack.is(Items.COAL_BLOCK)) return 9 * COAL_TICKS;
        if (stack.is(ItemTags.LOGS_THAT_BURN) || stack.is(ItemTags.PLANKS)) return WOOD_TICKS;
        return 0;
    }

    @Override
    protected @Nullable InteractionResult useExtra(ItemStack stack, ServerLevel level, BlockPos pos,
                                                   ServerPlayer player, PracticeBlockEntity practice) {
        int ticks = fuelTicks(stack);
        // Returns null for anything that is not fuel, so this method does not handle the item.
        if (ticks <= 0) return null;
        // When the block entity refuses the fuel, the player is told the hearth is full, the click
        // still counts as handled and the item is kept.
        if (!practice.addFuel(ticks)) {
            player.sendOverlayMessage(say("hearth.full"));
            return InteractionResult.SUCCESS;
        }
        // Creative players feed the hearth without spending the item.
        if (!player.isCreative()) stack.shrink(1);
        level.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.5f, 1.2f);
        player.sendOverlayMessage(say("hearth.fed", practice.fuel() / 20));
        return InteractionResult.SUCCESS;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A client-side flicker: while the block is lit, about half the animation ticks add one
        // rising flame above it.
        if (state.getValue(LIT) && random.nextInt(2) == 0) {
            level.addParticle(ParticleTypes.FLAME, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 0, 0.02, 0);
        }
    }
}
