package com.melnevex.core.client.condition;

import java.util.List;
import java.util.Optional;

import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.EffectOrigin;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * One badge of the condition HUD, as the client shows it: a vanilla effect or a condition, with
 * everything its tooltip and detail panel say.
 *
 * @param key        unique per badge: {@code effect:<id>} or {@code condition:<id>}
 * @param id         the effect or condition kind
 * @param severity   0 to 1, negative when it has none
 * @param endsAt     the game time it ends, -1 for never
 * @param total      its whole length in ticks, -1 when unknown
 * @param underneath weaker applications of the same effect waiting beneath it
 * @param visible    whether it shows as a badge at all
 * @param advanced   the lines shown with advanced tooltips
 * @param resist     the holder's resistance to it, if any applies
 */
public record ConditionView(String key, Identifier id, Component name, Polarity polarity, Family family,
                            int accent, Optional<Component> desc, List<Component> does, int stage, int stages,
                            float severity, Optional<Component> magnitude, Optional<Component> next, long endsAt,
                            long total, Optional<Component> until, boolean ambient, Origin origin,
                            List<EffectOrigin> underneath, List<Cure> cures, boolean contagious, boolean visible,
                            boolean hurts, Optional<MobEffectInstance> instance, Optional<Holder<MobEffect>> effect,
                            Optional<Identifier> sprite, Optional<Identifier> item, List<Component> advanced,
                            Optional<ConditionResist.Line> resist, Optional<Identifier> school) {

    /** A view of a vanilla effect, which belongs to no school. */
    public ConditionView(String key, Identifier id, Component name, Polarity polarity, Family family,
                         int accent, Optional<Component> desc, List<Component> does, int stage, int stages,
                         float severity, Optional<Component> magnitude, Optional<Component> next, long endsAt,
                         long total, Optional<Component> until, boolean ambient, Origin origin,
                         List<EffectOrigin> underneath, List<Cure> cures, boolean contagious, boolean visible,
                         boolean hurts, Optional<MobEffectInstance> instance, Optional<Holder<MobEffect>> effect,
                         Optional<Identifier> sprite, Optional<Identifier> item, List<Component> advanced,
                         Optional<ConditionResist.Line> resist) {
        // Same as the canonical constructor with the school left empty; every other argument
        // passes through unchanged and in order.
        this(key, id, name, polarity, family, accent, desc, does, stage, stages, severity, magnitude, next, endsAt,
                total, until, ambient, origin, underneath, cures, contagious, visible, hurts, instance, effect,
                sprite, item, advanced, resist, Optional.empty());
    }

    /**
     * A way to end or ease it.
     *
     * @param text    what to do
     * @param all     whether it ends every effect at once (milk and the like)
     * @param carried how many of the remedy the player carries, -1 when not an item
     * @param eases   whether it eases a stage rather than ending it
     */
    public record Cure(Component text, boolean all, int carried, boolean eases) {
        /**
         * For a cure that ends the effect instead of easing a stage; carried is still -1 for a
         * remedy that is not an item.
         */
        public Cure(Component text, boolean all, int carried) {
            this(text, all, carried, false);
        }
    }
}
