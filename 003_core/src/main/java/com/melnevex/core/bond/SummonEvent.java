package com.melnevex.core.bond;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/**
 * Events about a summon: {@link Summoned} when a summon is called, {@link Ended} when its bond
 * ends.
 */
public abstract class SummonEvent extends Event {

    private final Entity summon;
    private final @Nullable UUID caster;

    /**
     * caster may be null, for an Ended event whose caster is not known.
     */
    protected SummonEvent(Entity summon, @Nullable UUID caster) {
        this.summon = summon;
        this.caster = caster;
    }

    public Entity getSummon() {
        return summon;
    }

    /** The caster's UUID, or null. */
    public @Nullable UUID getCaster() {
        return caster;
    }

    /** A summon now stands for its caster. */
    public static class Summoned extends SummonEvent {

        /**
         * A Summoned event always has a caster.
         */
        public Summoned(Entity summon, UUID caster) {
            super(summon, caster);
        }
    }

    /** The summon's bond has ended, for the given reason. */
    public static class Ended extends SummonEvent {

        private final Summon.End reason;

        public Ended(Entity summon, @Nullable UUID caster, Summon.End reason) {
            super(summon, caster);
            this.reason = reason;
        }

        public Summon.End getReason() {
            return reason;
        }
    }
}
