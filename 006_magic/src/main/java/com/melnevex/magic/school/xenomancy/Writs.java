package com.melnevex.magic.school.xenomancy;

import com.melnevex.core.condition.Conditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The terms of a seal written out for players: used by the seal's tooltip and by the message it sends when used.
 */
public final class Writs {

    /**
     * The whole writ, line by line, starting with the title.
     *
     * The player may be null; when given, a player with the broken pact condition is shown 1.5x the first wage.
     */
    public static List<Component> terms(Seal seal, @Nullable final Player player) {
        List<Component> out = new ArrayList<>();
        Component being = Component.translatable(seal.langKey());

        out.add(Component.translatable("writ.melnevex_magic.title", being, seal.tier()));
        out.add(Writs.line("service", Component.translatable(seal.langKey() + ".service")));
        out.add(Writs.line("wage", Writs.wage(seal, player)));
        out.add(Writs.line("taboo", Component.translatable("writ.melnevex_magic.taboo." + seal.taboo().id())));
        // Terms of a day or more read as a day; shorter terms are shown in whole minutes.
        out.add(Writs.line("term", seal.term() >= Seals.DAY ? Component.translatable("writ.melnevex_magic.term.day") : Component.translatable("writ.melnevex_magic.term.minutes", seal.termMinutes())));
        // The 60 is passed as a fixed argument to the breach text.
        out.add(Writs.line("breach", Component.translatable("writ.melnevex_magic.breach.words", 60)));
        return out;
    }

    public static Component wage(Seal seal, @Nullable final Player player) {
        // The surcharge only applies to the first wage; recurring wages are shown at their base
        // count.
        double surcharge = player != null && com.melnevex.core.condition.Conditions.has(player, XenoContent.BROKEN_PACT.getId()) ? 1.5 : 1;
        Component first = seal.first().times(surcharge).describe();
        // No recurring wage: only the first payment is owed
        if (seal.wage().isEmpty()) {
            return Component.translatable("writ.melnevex_magic.wage.once", first);
        }
        // Ticks to whole seconds at 20 per second, truncating any remainder.
        int seconds = seal.wageEvery() / 20;
        // Whole minutes print as an integer, longer odd spans as minutes with one decimal (150
        // seconds gives 2.5), and a minute or less as seconds.
        Component when = seconds % 60 == 0 ?
                Component.translatable("writ.melnevex_magic.every.minutes", seconds / 60) :
                seconds > 60 ? Component.translatable("writ.melnevex_magic.every.minutes", String.format(Locale.ROOT, "%.1f", seconds / 60.0)) :
                        Component.translatable("writ.melnevex_magic.every.seconds", seconds);
        return Component.translatable("writ.melnevex_magic.wage.then", first, seal.wage().get().describe(), when);
    }

    private static Component line(String part, Component value) {
        return Component.translatable(
                "writ.melnevex_magic.line",
                Component.translatable("writ.melnevex_magic." + part),
                value
        );
    }

    private Writs() {}
}
