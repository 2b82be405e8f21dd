package com.melnevex.core.resist;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

/**
 * Registry for conditions that are not mob effects, plus a lookup of the rule a mob effect
 * carries in {@link CoreResist#RESISTED_BY}.
 */
public final class ResistRules {
    /**
     * Concurrent map so conditions may be registered and looked up from different threads.
     */
    private static final Map<Identifier, ResistRule> CONDITIONS = new ConcurrentHashMap<>();

    public static void registerCondition(Identifier id, ResistRule rule) {
        // Registering an id again replaces its earlier rule.
        CONDITIONS.put(id, rule);
    }

    public static void unregisterCondition(Identifier id) {
        CONDITIONS.remove(id);
    }

    public static Optional<ResistRule> forCondition(Identifier id) {
        return Optional.ofNullable(CONDITIONS.get(id));
    }

    public static Optional<ResistRule> forEffect(Holder<MobEffect> effect) {
        // Empty when the effect has no RESISTED_BY entry.
        return Optional.ofNullable(effect.getData(CoreResist.RESISTED_BY));
    }

    private ResistRules() {}
}
