package com.melnevex.magic.spell;

import com.melnevex.magic.MagicContent;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.glyph.Quote;

import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Tooltip lines for spells, written against a {@link Consumer} of lines rather than a tooltip event
 * so any caller can use it.
 */
public final class SpellTooltips {

    /** The spell's glyph row, its trigger unless it is cast by hand, each step, then its cost. */
    public static void lines(Spell spell, Consumer<Component> tooltip) {
        // the glyph names, joined in order.
        var runes = spell.glyphs().stream()
                .map(g -> Component.translatable(g.langKey()).getString())
                .collect(Collectors.joining(" › "));
        // The glyph names are resolved to plain strings before joining, so this line is a fixed
        // literal in the client's current language.
        tooltip.accept(Component.literal(runes).withStyle(ChatFormatting.LIGHT_PURPLE));

        // Hand casting is the default and shows no line; every other trigger shows a key built
        // from its id.
        if (spell.trigger() != Spell.Trigger.CAST)
            tooltip.accept(Component.translatable("spell.melnevex_magic.trigger." + spell.trigger().id())
                    .withStyle(ChatFormatting.GOLD));

        // the steps described at natural power.
        for (var line : spell.describe(1.0))
            tooltip.accept(Component.literal("  ").append(line).withStyle(ChatFormatting.GRAY));

        // the cost key tells whether any step is paid for by work.
        var works = spell.steps().stream()
                .anyMatch(s -> s.effect().effect().quote(Place.STANDARD, spell, s, s.power()).kind() != Quote.Kind.NONE);
        // The cost is rounded to the nearest whole number, so a base cost of 2.5 shows as 3. The
        // work key is chosen when any step quotes a kind other than NONE at the standard place.
        tooltip.accept((works ? Component.translatable("spell.melnevex_magic.cost.work", Math.round(spell.baseCost()))
                : Component.translatable("spell.melnevex_magic.cost", Math.round(spell.baseCost())))
                .withStyle(ChatFormatting.DARK_AQUA));
    }

    /** Shows the spell an item has been imbued with. */
    public static void imbued(ItemStack stack, Consumer<Component> tooltip) {
        // No spell component means nothing is written at all, not even the imbued label.
        var spell = stack.get(MagicContent.SPELL.get());
        // wands and scrolls hold spells as their purpose, so they are not labelled imbued.
        if (spell == null || stack.is(MagicContent.TUFT_WAND.get()) || stack.is(MagicContent.SPELL_SCROLL.get()))
            return;
        // The label comes before the spell's own lines so it heads the block.
        tooltip.accept(Component.translatable("spell.melnevex_magic.imbued").withStyle(ChatFormatting.LIGHT_PURPLE));
        // Same lines as any other spell tooltip.
        lines(spell, tooltip);
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private SpellTooltips() {}
}
