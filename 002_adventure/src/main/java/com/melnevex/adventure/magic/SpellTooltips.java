package com.melnevex.adventure.magic;

import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Renders a {@link Spell} into item tooltip lines — shared by wands, scrolls, and imbued items. */
public final class SpellTooltips {

    /** Appends the spell's glyph list, trigger note, descriptions, and cost. */
    public static void lines(Spell spell, Consumer<Component> tooltip) {
        // Glyph names are resolved to plain strings here and joined with a single-angle separator,
        // so the whole chain shows as one literal line.
        String runes = spell.glyphs().stream()
                .map(g -> Component.translatable(g.langKey()).getString())
                .collect(Collectors.joining(" \u203a "));
        tooltip.accept(Component.literal(runes).withStyle(ChatFormatting.LIGHT_PURPLE));
        // The default CAST trigger gets no line; only other triggers are named.
        if (spell.trigger() != Spell.Trigger.CAST) {
            tooltip.accept(Component.translatable("spell.melnevex_adventure.trigger." + spell.trigger().id())
                    .withStyle(ChatFormatting.GOLD));
        }
        // Descriptions use a scale of 1.0, the spell at its base strength, each indented two
        // spaces.
        for (Component line : spell.describe(1.0)) {
            tooltip.accept(Component.literal("  ").append(line).withStyle(ChatFormatting.GRAY));
        }
        // The cost is rounded to the nearest whole number, so a base cost of 12.5 shows as 13.
        tooltip.accept(Component.translatable("spell.melnevex_adventure.cost", Math.round(spell.baseCost()))
                .withStyle(ChatFormatting.DARK_AQUA));
    }

    /** Appends the spell on any stack carrying a {@link MagicContent#SPELL}. */
    public static void imbued(ItemStack stack, Consumer<Component> tooltip) {
        Spell spell = stack.get(MagicContent.SPELL.get());
        // Stacks without a spell add nothing, not even the imbued header.
        if (spell == null) return;
        tooltip.accept(Component.translatable("spell.melnevex_adventure.imbued")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        lines(spell, tooltip);
    }

    private SpellTooltips() {}
}
