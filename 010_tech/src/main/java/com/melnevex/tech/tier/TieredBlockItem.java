/*
 * Places tiered machines and builds their tooltips from the block's tier family. A placement that
 * succeeds on the server, made by a server player, is passed to TierFirsts.watch at the clicked
 * position. The tooltip is built in a fixed order: tier label, gray spec summary, next-tier kit
 * line, then the stack's first stamps.
 */
package com.melnevex.tech.tier;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/**
 * The BlockItem for every [TieredBlock].
 *
 * <p>Placing hands the machine to {@link TierFirsts#watch}, and the tooltip draws itself from the block: tier label,
 * spec summary, the next tier's kit, and the first stamps carried by the stack.
 */
public class TieredBlockItem extends BlockItem {

    public TieredBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        final InteractionResult result = super.place(context);
        // consumesAction filters out failed placements, and the ServerLevel check keeps the watch
        // call off the client.
        if (result.consumesAction() && context.getLevel() instanceof ServerLevel level
              && context.getPlayer() instanceof ServerPlayer player) {
            TierFirsts.watch(level, context.getClickedPos(), player);
        }
        return result;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
          Consumer<Component> tooltip, TooltipFlag flag) {
        // A block that is not a TieredBlock gets no lines from this method.
        if (!(getBlock() instanceof TieredBlock block)) {
            return;
        }
        final var family = block.tierFamily();
        tooltip.accept(block.tier().label());
        tooltip.accept(family.spec(block.tier()).summary().withStyle(ChatFormatting.GRAY));
        // The kit line is skipped at the top tier, when the family lacks the next tier, or when
        // that tier has no kit.
        block.tier().next().filter(family::has).flatMap(TierContent::kit).ifPresent(kit -> tooltip.accept(
              Component.translatable("tier.melnevex_tech.tooltip.upgrade",
                          kit.get().getDefaultInstance().getHoverName())
                    .withStyle(ChatFormatting.DARK_GRAY)));
        // Stacks without stamps fall back to FirstStamps.EMPTY.
        stack.getOrDefault(TierContent.FIRST_STAMPS.get(), FirstStamps.EMPTY).tooltip(tooltip);
    }
}
