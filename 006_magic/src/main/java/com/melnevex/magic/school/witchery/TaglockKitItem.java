/*
 * Takes a taglock from a living entity when the player uses the kit on it. On the server,
 * Tokens.whyNotTake can refuse the take. Otherwise a new taglock stack gets a Token built by
 * Tokens.of from the target and the current game time. The player receives that stack, and the kit
 * is worn down by one.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import java.util.function.Consumer;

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
 * A taglock kit: used on a living thing, it takes a taglock bearing that
 * target and wears down by one use.
 */
public final class TaglockKitItem extends Item {

    public static final int USES = 16;

    public TaglockKitItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player,
                                                  LivingEntity target, InteractionHand hand) {
        // Client calls return SUCCESS without doing anything, so the token is built and the kit
        // damaged only on the server.
        if (!(player instanceof ServerPlayer taker) || !(taker.level() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        Progression.met(taker, School.WITCHERY);

        // A non-null reason is shown to the player and returns FAIL before any stack is made or
        // the kit is damaged.
        Component why = Tokens.whyNotTake(taker, target);
        if (why != null) {
            taker.sendOverlayMessage(why);
            return InteractionResult.FAIL;
        }

        ItemStack copied = new ItemStack(WitcheryContent.TAGLOCK.get());
        copied.set(WitcheryContent.TOKEN.get(), Tokens.of(target, level.getGameTime()));
        // When the inventory has no room, the taglock is dropped at the player instead.
        if (!taker.getInventory().add(copied)) {
            taker.spawnAtLocation(level, copied);
        }

        // Damage is applied only after a successful take, and the hand is passed so a breaking kit
        // is cleared from that slot.
        stack.hurtAndBreak(1, taker, hand);
        level.playSound(null, target.blockPosition(), SoundEvents.SHEEP_SHEAR,
                SoundSource.PLAYERS, 0.5F, 1.6F);
        taker.sendOverlayMessage(Tokens.say("taken", target.getName()));
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.melnevex_magic.taglock_kit.desc")
                .withColor(0xFFA0937D));
    }
}
