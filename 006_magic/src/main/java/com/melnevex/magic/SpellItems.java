/*
 * Defines the two items that carry a spell in the SPELL data component: the wand casts it
 * repeatedly behind a short cooldown, and the scroll casts it once and is used up. Both first look
 * for the component, return SUCCESS early on the client, and cast only on the server through
 * SpellCaster.cast. That call's boolean result decides whether the cooldown or consumption
 * applies. Tooltips reuse SpellTooltips.lines.
 */
package com.melnevex.magic;

import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellTooltips;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** The spell-carrying items: the Tuft Wand and the Spell Scroll. */
public final class SpellItems {

    /** The Tuft Wand — casts whatever spell it's imbued with, then goes on a short cooldown. */
    public static final class Wand extends Item {

        public Wand(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            Spell spell = stack.get(MagicContent.SPELL.get());
            // An unimbued wand fails on both sides, but the overlay message is only sent from the
            // server-side call.
            if (spell == null) {
                if (!level.isClientSide()) {
                    player.sendOverlayMessage(Component.translatable("message.melnevex_magic.wand.empty"));
                }
                return InteractionResult.FAIL;
            }
            // The client returns SUCCESS before casting, so the cast, and the ServerPlayer cast on
            // the next line, happen only on the server side.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            if (SpellCaster.cast((ServerPlayer) player, spell, null, false)) {
                // The 10-tick cooldown, half a second at the usual 20 ticks per second, is applied
                // only after a cast that returned true, so a failed cast can be retried at once.
                player.getCooldowns().addCooldown(stack, 10);
                return InteractionResult.SUCCESS_SERVER;
            }
            return InteractionResult.FAIL;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> tooltip, TooltipFlag flag) {
            Spell spell = stack.get(MagicContent.SPELL.get());
            if (spell == null) {
                tooltip.accept(Component.translatable("item.melnevex_magic.tuft_wand.empty")
                        .withStyle(ChatFormatting.GRAY));
            } else {
                SpellTooltips.lines(spell, tooltip);
            }
        }
    }

    /** A one-shot Spell Scroll — carries a spell, consumed on a successful cast unless in creative. */
    public static final class Scroll extends Item {

        public Scroll(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            Spell spell = stack.get(MagicContent.SPELL.get());
            // Returning PASS rather than FAIL for a blank scroll lets the use fall through to
            // other handling.
            if (spell == null) return InteractionResult.PASS;
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            if (SpellCaster.cast((ServerPlayer) player, spell, null, false)) {
                // A failed cast leaves the stack untouched, and creative players keep the scroll
                // even on success.
                if (!player.isCreative()) stack.shrink(1);
                return InteractionResult.SUCCESS_SERVER;
            }
            return InteractionResult.FAIL;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> tooltip, TooltipFlag flag) {
            Spell spell = stack.get(MagicContent.SPELL.get());
            if (spell != null) SpellTooltips.lines(spell, tooltip);
            // The usage hint is appended whether or not the scroll carries a spell, unlike the
            // wand, which shows an empty line instead.
            tooltip.accept(Component.translatable("item.melnevex_magic.spell_scroll.hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private SpellItems() {}
}
