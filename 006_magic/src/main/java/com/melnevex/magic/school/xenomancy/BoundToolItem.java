package com.melnevex.magic.school.xenomancy;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

/**
 * A Fold tool, lent by Bind: it works like the tool it copies until its time runs out, and it
 * goes from any hand but its owner's.
 */
public class BoundToolItem extends Item {

    public BoundToolItem(Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity holder, @Nullable EquipmentSlot slot) {
        XenoContent.Bound bound = stack.get(XenoContent.BOUND.get());
        // Unbound copies, spent ones and ones in a stranger's hands all go.
        if (bound == null || level.getGameTime() >= bound.until() || !bound.owner().equals(holder.getUUID())) {
            stack.setCount(0);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The same single hint is shown whatever the Bound data holds.
        tooltip.accept(Component.translatable("item.melnevex_magic.bound_tool.hint").withStyle(ChatFormatting.DARK_PURPLE));
    }
}
