/*
 * Lets a player bind a blank protection poppet to themselves and check on a poppet that is already
 * bound. On the server, use reads the stack's POPPET data component. If it holds a
 * Poppets.Binding, the player is told about that binding. If it is empty, the player pays
 * Poppets.WAKE_TUFT tuft, unless in creative, and the stack gets a new Binding with their UUID,
 * profile name and the current game time. The overlay message and the tooltip both use charging,
 * which counts the time since binding against Poppets.CHARGE_TICKS.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.Say;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The protection poppet. Using a blank one binds it to the user for a cost in
 * tuft; using a bound one says how far along its charge is.
 */
public final class PoppetItem extends Item {

    public PoppetItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // On the client this returns SUCCESS without touching the stack, so reading and writing
        // the binding happen only on the server.
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        Progression.met(sp, School.WITCHERY);

        Poppets.Binding bound = stack.get(WitcheryContent.POPPET.get());
        if (bound != null) {
            // Only the owner is told the charge progress; anyone else holding it learns only whose
            // poppet it is.
            sp.sendOverlayMessage(bound.owner().equals(sp.getUUID())
                    ? charging(bound, server.getGameTime())
                    : Component.translatable("message.melnevex_magic.poppet.not_yours", bound.name()));
            return InteractionResult.SUCCESS;
        }

        // In creative the spend is skipped; otherwise a failed Tuft.spend leaves the stack blank,
        // and the message shows the cost and the player's tuft rounded to a whole number.
        if (!sp.isCreative() && !Tuft.spend(sp, Poppets.WAKE_TUFT)) {
            sp.sendOverlayMessage(Component.translatable("message.melnevex_magic.spell.tuft",
                    Say.n(Poppets.WAKE_TUFT), String.format(Locale.ROOT, "%.0f", Tuft.get(sp))));
            return InteractionResult.FAIL;
        }
        // Charging starts at binding, because boundAt is the game time at this moment.
        stack.set(WitcheryContent.POPPET.get(),
                new Poppets.Binding(sp.getUUID(), sp.getGameProfile().name(), server.getGameTime()));
        server.playSound(null, sp.blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 0.7F, 0.9F);
        sp.sendOverlayMessage(Component.translatable("message.melnevex_magic.poppet.woken"));
        return InteractionResult.SUCCESS;
    }

    private static Component charging(Poppets.Binding bound, long now) {
        if (bound.charged(now)) {
            return Component.translatable("message.melnevex_magic.poppet.charged");
        }
        // Example: bound at 1000 and read at 10000 gives left = 72000 - 9000 = 63000 ticks, and
        // (63000 + 1199) / 1200 = 53 minutes.
        long left = Poppets.CHARGE_TICKS - (now - bound.boundAt());
        // Whole minutes left, rounded up and never below one.
        return Component.translatable("message.melnevex_magic.poppet.charging", Math.max(1L, (left + 1199L) / 1200L));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        Poppets.Binding bound = stack.get(WitcheryContent.POPPET.get());
        if (bound == null) {
            tooltip.accept(Component.translatable("item.melnevex_magic.protection_poppet.blank",
                    10)
                    .withColor(0xFFA0937D));
            return;
        }
        tooltip.accept(Component.translatable("item.melnevex_magic.protection_poppet.bound", bound.name())
                .withColor(0xFFCDBFA5));
        Level level = context.level();
        // With no level there is no game time to measure against, so only the owner's name is
        // listed.
        if (level != null) {
            tooltip.accept(charging(bound, level.getGameTime()).copy().withColor(0xFF9BE34A));
        }
    }
}
