/*
 * Immutable event holding a target, an ailment id, a level, a Resisted outcome and an optional
 * source. CoreResist.resistEffect posts it on the NeoForge bus after it blocks an effect or
 * re-adds it with a scaled duration, and listeners read the values through the getters.
 */
package com.melnevex.core.resist;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/**
 * Posted when a resistance blocked or scaled an ailment on its target. The level is never
 * negative.
 */
public class ResistedEvent extends Event {

    private final LivingEntity target;
    private final Identifier ailment;
    private final int level;
    private final Resisted result;
    private final @Nullable Entity source;

    public ResistedEvent(LivingEntity target, Identifier ailment, Resisted result, @Nullable Entity source) {
        // For ailments with no level; these are reported as level 0.
        this(target, ailment, 0, result, source);
    }

    public ResistedEvent(LivingEntity target, Identifier ailment, int level, Resisted result, @Nullable Entity source) {
        this.target = target;
        this.ailment = ailment;
        // Clamped, so an amplifier of -3 is stored as 0. ResistRule.strengthAt applies the same
        // floor of max(0, level).
        this.level = Math.max(0, level);
        this.result = result;
        this.source = source;
    }

    public LivingEntity getTarget() { return target; }

    public Identifier getAilment() { return ailment; }

    public int getLevel() { return level; }

    public Resisted getResult() { return result; }

    /**
     * Null when the ailment came with no source entity.
     */
    public @Nullable Entity getSource() { return source; }
}
