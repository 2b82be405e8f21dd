package com.melnevex.magic.school.pestilence;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jspecify.annotations.Nullable;

/**
 * The Culture Jar, the Pestilence practice block. Food is its feed: while fed it grows Culture.
 * A full vial used on it inoculates the user with the vial's strain; a sneaking use with a vial
 * draws off the strain, grown one rung up the ladder when the jar has {@link Strains#RIPEN_FEED}
 * of feed to spend on it.
 */
public final class CultureJarBlock extends PracticeBlock {

    /** Culture a minute while fed. */
    public static final double CULTURE_A_MINUTE = 0.5;
    /** Feed ticks per point of the food's nutrition. */
    public static final int FEED_PER_NUTRITION = 80;

    public CultureJarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override public School school() { return School.PESTILENCE; }
    @Override public Item reagent() { return PestilenceContent.CULTURE.get(); }

    @Override
    public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // Each call spends 20 feed ticks. Culture grows only while that spend succeeds.
        return practice.burn(20) ? CULTURE_A_MINUTE : 0.0;
    }

    @Override
    public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
        // Feed is shown in seconds, as feed ticks / 20.
        if (practice.fuel() <= 0) return say("jar.hungry", reagentName());
        return say("jar.growing", perMinute(CULTURE_A_MINUTE), reagentName(), practice.fuel() / 20);
    }

    @Override
    protected @Nullable InteractionResult useExtra(ItemStack stack, ServerLevel level, BlockPos pos,
                                                   ServerPlayer player, PracticeBlockEntity practice) {
        // Strain vials are handled before food, so a vial is never taken as feed.
        Identifier strain = PestilenceContent.strainOf(stack);
        if (strain != null) {
            Progression.met(player, School.PESTILENCE);
            // A sneaking use ripens the strain in the vial and never inoculates the user.
            if (player.isShiftKeyDown()) return ripen(level, pos, player, practice, stack, strain);
            // When inoculation does not take, the vial stays full and is not emptied.
            if (Strains.inoculate(player, strain).isEmpty()) {
                player.sendOverlayMessage(Strains.say("did_not_take", Strains.name(strain)));
                return InteractionResult.FAIL;
            }
            empty(stack, player);
            level.playSound(null, pos, SoundEvents.BOTTLE_EMPTY, SoundSource.BLOCKS, 0.6f, 0.8f);
            player.sendOverlayMessage(Strains.say("inoculated", Strains.name(strain)));
            return InteractionResult.SUCCESS_SERVER;
        }
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) return null;
        // Food with no nutrition still counts as 1. For example, nutrition 8 gives 640 feed ticks,
        // shown as 32 seconds.
        if (!practice.addFuel(Math.max(1, food.nutrition()) * FEED_PER_NUTRITION)) {
            player.sendOverlayMessage(say("jar.full"));
            return InteractionResult.FAIL;
        }
        // The food is taken only once the jar has accepted the feed.
        if (!player.isCreative()) stack.shrink(1);
        level.playSound(null, pos, SoundEvents.GENERIC_EAT.value(), SoundSource.BLOCKS, 0.5f, 1.2f);
        player.sendOverlayMessage(say("jar.fed", practice.fuel() / 20));
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Grows the vial's strain a rung when the jar has the feed for it; otherwise leaves it. */
    private static InteractionResult ripen(ServerLevel level, BlockPos pos, ServerPlayer player,
                                           PracticeBlockEntity practice, ItemStack vial, Identifier strain) {
        var next = Strains.next(strain);
        // An unripe attempt still returns success and shows its message; it takes no feed and
        // leaves the vial as it is.
        if (next.isEmpty() || practice.fuel() < Strains.RIPEN_FEED) {
            player.sendOverlayMessage(say("jar.unripe", Strains.name(strain), Strains.RIPEN_FEED / 20));
            return InteractionResult.SUCCESS_SERVER;
        }
        // The feed is spent before the vial changes.
        practice.burn(Strains.RIPEN_FEED);
        // From a stack of vials only one is split off and ripened, and the rest keep the old
        // strain. A single vial is changed in place.
        ItemStack ripened = vial.getCount() > 1 ? vial.split(1) : vial;
        ripened.set(PestilenceContent.STRAIN.get(), next.get());
        // The split vial goes to the inventory, or is dropped at the player when the inventory is
        // full.
        if (ripened != vial && !player.getInventory().add(ripened)) {
            player.spawnAtLocation(level, ripened);
        }
        level.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 0.6f, 1.3f);
        player.sendOverlayMessage(say("jar.ripened", Strains.name(strain), Strains.name(next.get())));
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Empties one full vial in the stack; the emptied vial stays with the player. */
    public static void empty(ItemStack stack, Player player) {
        // A single vial has its strain removed in place, so the same stack becomes the emptied
        // vial.
        if (stack.getCount() <= 1) {
            stack.remove(PestilenceContent.STRAIN.get());
            return;
        }
        // From a larger stack one vial is taken, and a fresh empty vial is given back.
        stack.shrink(1);
        ItemStack emptied = new ItemStack(PestilenceContent.STRAIN_VIAL.get());
        if (!player.getInventory().add(emptied) && player.level() instanceof ServerLevel level) {
            player.spawnAtLocation(level, emptied);
        }
    }
}
