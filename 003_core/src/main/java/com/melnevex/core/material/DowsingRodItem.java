package com.melnevex.core.material;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * A rod that is tuned to an ore-type via its {@code c:ores/<metal>} tag.
 *
 * <p>Using it on an ore block tunes it to that block's ore-type; using it while
 * the other hand holds an ore or raw material tunes it to that material's
 * ore-type. Sneak-using it otherwise clears the target.
 */
public class DowsingRodItem extends Item {
    public DowsingRodItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // The clicked block decides; when it carries no c:ores tag the event passes on, so use()
        // can still handle it.
        Optional<DowsingTarget> target = DowsingTarget.ofBlock(context.getLevel().getBlockState(context.getClickedPos()));
        if (target.isEmpty())
            return InteractionResult.PASS;
        // The component is only written on the server; the client still returns SUCCESS so the
        // hand swing plays.
        if (!context.getLevel().isClientSide())
            tune(context.getItemInHand(), target.get(), player);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack rod = player.getItemInHand(hand);
        ItemStack other = player.getItemInHand(hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);

        // Material held in the other hand: tune the rod to that ore-type.
        Optional<DowsingTarget> target = DowsingTarget.ofItem(other);
        // A tunable item in the other hand wins over sneaking, so sneaking with ore in the other
        // hand retunes rather than clears.
        if (target.isPresent()) {
            if (!level.isClientSide())
                tune(rod, target.get(), player);
            return InteractionResult.SUCCESS;
        }

        // Sneaking without tunable material in the other hand: forget the target.
        if (player.isSecondaryUseActive() && rod.has(CoreMaterials.DOWSING_TARGET.get())) {
            if (!level.isClientSide()) {
                rod.remove(CoreMaterials.DOWSING_TARGET.get());
                player.sendOverlayMessage(Component.translatable("item.melnevex_core.dowsing_rod.cleared"));
            }
            return InteractionResult.SUCCESS;
        }

        if (!level.isClientSide())
            player.sendOverlayMessage(Component.translatable(rod.has(CoreMaterials.DOWSING_TARGET.get())
                ? "item.melnevex_core.dowsing_rod.hint_tuned" : "item.melnevex_core.dowsing_rod.hint"));
        // PASS lets the other hand's item still be used.
        return InteractionResult.PASS;
    }

    private static void tune(ItemStack rod, DowsingTarget target, Player player) {
        rod.set(CoreMaterials.DOWSING_TARGET.get(), target);
        // A UseOnContext can carry a null player, for example when the use is not made by a
        // player.
        if (player != null)
            player.sendOverlayMessage(Component.translatable("item.melnevex_core.dowsing_rod.tuned", target.name()));
    }

    @Override
    public void appendHoverText(
        ItemStack stack, TooltipContext context, TooltipDisplay display, java.util.function.Consumer<Component> tooltip, TooltipFlag flag) {
        DowsingTarget target = stack.get(CoreMaterials.DOWSING_TARGET.get());
        if (target != null)
            tooltip.accept(Component.translatable("item.melnevex_core.dowsing_rod.tooltip.tuned", target.name())
                .withStyle(ChatFormatting.GOLD));
        else
            tooltip.accept(Component.translatable("item.melnevex_core.dowsing_rod.tooltip.untuned")
                .withStyle(ChatFormatting.GRAY));
        // Range passed as an argument must stay in step with the 48-block cutoff in
        // DowsingReading.strength.
        tooltip.accept(Component.translatable("item.melnevex_core.dowsing_rod.tooltip.how", 48)
            .withStyle(ChatFormatting.GRAY));
    }
}
