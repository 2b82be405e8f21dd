package com.melnevex.magic.school.xenomancy;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The seal, carried.
 *
 * Using it prints the full terms of its pact to the player; the tooltip shows the same terms.
 */
public final class SealItem extends Item {
    private final Supplier<Seal> seal;

    public SealItem(Properties properties, Supplier<Seal> seal) {
        super(properties);
        this.seal = seal;
    }

    /**
     * The seal is resolved on every call, so it may be supplied after the item is built.
     */
    public Seal seal() { return this.seal.get(); }


    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // only the server sends the terms
        if (!level.isClientSide()) {
            // The player is passed as null, so the writ here never carries the broken pact
            // surcharge.
            for (Component line : Writs.terms(seal(), null)) {
                player.sendSystemMessage(line);
            }
        }
        // Returns success on both sides, though only the server sends the lines.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        List<Component> lines = Writs.terms(seal(), null);
        // skip the title here, we have the item name above it
        for (int i = 1; i < lines.size(); i++) {
            // Each line is copied before styling so the shared components stay unstyled.
            tooltip.accept(lines.get(i).copy().withStyle(ChatFormatting.GRAY));
        }
        tooltip.accept(Component.translatable("item.melnevex_magic.seal.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
