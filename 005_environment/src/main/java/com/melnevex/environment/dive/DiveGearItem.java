package com.melnevex.environment.dive;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Mask, fins, wet or dry suit — the rest of the kit as plain equipment items with a description
 * of their effects in the hover text. The effects are applied by {@link DiveGear} from whatever
 * sits in the right slot.
 */
public final class DiveGearItem extends Item {
    /** The kinds, with the item ids used in the localization keys. */
    public enum Kind {
        MASK,
        FINS,
        WETSUIT,
        DRYSUIT;

        public String id() {
            // The mask is the only kind whose id differs from its enum name, so its key is
            // "dive_mask".
            return this == MASK ? "dive_mask" : name().toLowerCase(Locale.ROOT);
        }
    }

    private final Kind kind;

    public DiveGearItem(Kind kind, Item.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        String key = "item.melnevex_environment." + kind.id();
        tooltip.accept(Component.translatable(key + ".desc").withStyle(ChatFormatting.GRAY));
        switch (kind) {
            case MASK -> tooltip.accept(Component.translatable(key + ".does")
                .withStyle(ChatFormatting.BLUE));
            // Shown as whole percentages: 0.6 becomes 60 and 0.25 becomes 25.
            case FINS -> tooltip.accept(Component.translatable(key + ".does",
                Math.round(DiveGear.FINS_SWIM * 100), Math.round(DiveGear.FINS_WALK * 100))
                .withStyle(ChatFormatting.BLUE));
            case WETSUIT -> tooltip.accept(Component.translatable(key + ".does",
                    fmt(DiveGear.WETSUIT_I), fmt(DiveGear.suitInsulation(Kind.WETSUIT, 4)), fmt(DiveGear.WETSUIT_FLOOR_C))
                .withStyle(ChatFormatting.BLUE));
            case DRYSUIT -> tooltip.accept(Component.translatable(key + ".does",
                    fmt(DiveGear.DRYSUIT_I), fmt(DiveGear.DRYSUIT_FLOOR_C))
                .withStyle(ChatFormatting.BLUE));
        }
        tooltip.accept(Component.translatable(key + ".slot").withStyle(ChatFormatting.DARK_GRAY));
    }

    private static String fmt(double v) {
        // Whole numbers show with no decimals (3.0 becomes "3"); others get one decimal using
        // Locale.ROOT, so the separator is a dot in every language.
        return v == Math.rint(v) ? Long.toString(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v);
    }
}
