package com.melnevex.magic.school.pestilence;

import com.melnevex.core.illness.Illnesses;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A vial holding one strain, carried in its {@link PestilenceContent#STRAIN component} and
 * sampled from an afflicted target.
 */
public final class StrainVialItem extends Item {
    public StrainVialItem(Properties properties) {
        super(properties);
    }

    // Samples the target's deepest strain into a fresh vial. A filled vial only reports what it
    // already holds.
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
                                                  InteractionHand hand) {
        // The client reports success without changing anything; sampling happens only on the
        // server.
        if (player.level().isClientSide()) return InteractionResult.SUCCESS;

        if (PestilenceContent.strainOf(stack) != null) {
            player.sendSystemMessage(
                    Strains.say("vial_full", Strains.name(PestilenceContent.strainOf(stack))));
            return InteractionResult.SUCCESS_SERVER;
        }

        var strain = Strains.worst(target);
        if (strain.isEmpty()) {
            player.sendSystemMessage(Strains.say("nothing_to_sample", target.getName()));
            return InteractionResult.SUCCESS_SERVER;
        }

        var filled = PestilenceContent.vial(strain.get());
        // One empty vial is taken from the stack before the filled one is given, so a stack of
        // several vials fills just one.
        stack.shrink(1);
        // If the inventory is full, the filled vial is dropped at the player's feet so that it is
        // not lost.
        if (!player.getInventory().add(filled) && player.level() instanceof ServerLevel level) {
            player.spawnAtLocation(level, filled);
        }
        player.level().playSound(null, player.blockPosition(), SoundEvents.BOTTLE_FILL,
                SoundSource.PLAYERS, 0.7F, 1.3F);

        // Sampling counts as meeting the school.
        if (player instanceof ServerPlayer sp) Progression.met(sp, School.PESTILENCE);

        player.sendSystemMessage(Strains.say("sampled", Strains.name(strain.get()), target.getName()));
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // A vial whose id has no registry entry is still read here, and its tooltip shows the
        // unknown line instead of a name.
        var strain = stack.get(PestilenceContent.STRAIN.get());
        if (strain == null) {
            tooltip.accept(Component.translatable("item.melnevex_magic.strain_vial.empty")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        if (!Strains.known(strain)) {
            // Never name an id the registry does not carry.
            tooltip.accept(Component.translatable("item.melnevex_magic.strain_vial.unknown")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        tooltip.accept(Component.translatable("item.melnevex_magic.strain_vial.holds", Strains.name(strain))
                .withStyle(ChatFormatting.GRAY));

        // Name the next rung. `next` is empty at the top of the ladder.
        Strains.next(strain).ifPresent(next -> tooltip.accept(
                Component.translatable("item.melnevex_magic.strain_vial.grows", Strains.name(next))
                        .withStyle(ChatFormatting.DARK_GRAY)));
    }

    /**
     * Whether the vial holds a registered strain its holder has survived (see
     * {@link Strains#survived}).
     */
    public static boolean castable(LivingEntity holder, ItemStack stack) {
        var strain = PestilenceContent.strainOf(stack);
        // A vial that holds no id, or an id the illness registry does not carry, is never
        // castable.
        return strain != null && Illnesses.get(strain).isPresent() && Strains.survived(holder, strain);
    }
}
