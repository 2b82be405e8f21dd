package com.melnevex.magic.school;

import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.Place;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

/**
 * Translated messages for spells: every message is a translation key plus its arguments.
 */
public final class Say {

    /** Message about what a working did. */
    public static MutableComponent work(String key, Object... args) {
        return Component.translatable("spell.melnevex_magic.work." + key, args);
    }

    /** Message about the place a spell is cast in. */
    public static MutableComponent place(String key, Object... args) {
        return Component.translatable("spell.melnevex_magic.place." + key, args);
    }

    /** Message about what a spell leaves behind. */
    public static MutableComponent leaves(String key, Object... args) {
        return Component.translatable("spell.melnevex_magic.leaves." + key, args);
    }

    /** The translated name of a condition. */
    public static MutableComponent condition(net.neoforged.neoforge.registries.DeferredHolder<
            com.melnevex.core.condition.ConditionKind, com.melnevex.core.condition.ConditionKind> kind) {
        return Component.translatable(com.melnevex.core.condition.ConditionKind.nameKey(kind.getId()));
    }

    /** Stops the cast with a translated reason. */
    public static void stop(CastContext ctx, String key, Object... args) {
        // Keys are prefixed with the stop namespace, unlike the spell message keys above.
        ctx.ledger().stop(Component.translatable(
                "message.melnevex_magic.stopped." + key, args));
    }

    /**
     * A number for display: whole with thousands separators from 100 up, otherwise one decimal
     * with a trailing {@code .0} dropped.
     */
    public static String n(double v) {
        // Root locale keeps the comma grouping and dot decimal the same on every system: 1234.5
        // shows as 1,235, 12.0 as 12, 12.34 as 12.3.
        if (Math.abs(v) >= 100) return String.format(Locale.ROOT, "%,.0f", v);
        String s = String.format(Locale.ROOT, "%.1f", v);
        // Values like 99.96 round to 100.0 and show as 100.
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /** The air pressure and temperature of a place. */
    public static MutableComponent air(Place place) {
        return place("air",
                String.format(Locale.ROOT, "%.2f", place.pressureAtm()),
                Math.round(place.temperatureC()));
    }

    /** Rough mass in kilograms from the entity's bounding box. */
    public static double massKg(LivingEntity e) {
        // Width squared times height, times 110: a 0.6 by 1.8 box gives about 71 kg.
        return 110.0 * e.getBbWidth() * e.getBbWidth() * e.getBbHeight();
    }

    private Say() {
    }
}
