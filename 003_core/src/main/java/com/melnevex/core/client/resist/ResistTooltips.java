/*
 * Adds a client-side tooltip section listing an item's CORE resistances, read from the
 * CoreResist.RESISTANCES data map on the item's type holder. Each tooltip event appends a blank
 * line, a grey heading, then one signed, coloured line per nonzero resistance.
 */
package com.melnevex.core.client.resist;

import com.melnevex.core.resist.CoreResist;
import com.melnevex.core.resist.ResistKind;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * A piece's CORE resistances, written into its tooltip in the vanilla attribute voice.
 * Items with an equippable component are skipped.
 */
@EventBusSubscriber(modid = "melnevex_core", value = Dist.CLIENT)
public final class ResistTooltips {

    private ResistTooltips() {
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.isEmpty() || stack.has(DataComponents.EQUIPPABLE)) {
            return;
        }
        Map<ResistKind, Double> worn = stack.typeHolder().getData(CoreResist.RESISTANCES);
        // With no map or an empty map, not even the heading is added.
        if (worn == null || worn.isEmpty()) {
            return;
        }

        List<Component> lines = event.getToolTip();
        lines.add(Component.empty());
        lines.add(Component.translatable("resist.melnevex_core.when_worn").withStyle(ChatFormatting.GRAY));
        // Line order follows ResistKind.VALUES, not the map's own iteration order.
        for (ResistKind kind : ResistKind.VALUES) {
            Double amount = worn.get(kind);
            // Zero entries are skipped so no line ever reads as a zero modifier.
            if (amount == null || amount == 0) {
                continue;
            }
            Component name = Component.translatable(kind.attribute().value().getDescriptionId());
            // Whole values print without decimals, others to one decimal, always as a magnitude
            // since the template gives the sign: -2.5 becomes "2.5" with the take template in red,
            // 3.0 becomes "3" with plus in blue.
            String value = amount == Math.rint(amount)
                    ? Long.toString(Math.round(Math.abs(amount)))
                    : String.format(Locale.ROOT, "%.1f", Math.abs(amount));
            // Uses the vanilla attribute modifier templates.
            lines.add(Component.translatable(amount > 0 ? "attribute.modifier.plus.0" : "attribute.modifier.take.0",
                            value, name)
                    .withStyle(amount > 0 ? ChatFormatting.BLUE : ChatFormatting.RED));
        }
    }
}
