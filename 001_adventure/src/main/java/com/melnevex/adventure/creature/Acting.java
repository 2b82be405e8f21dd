package com.melnevex.adventure.creature;

import java.util.Set;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * A creature that shows what it is doing through a {@link CreatureAction}, synced to clients so
 * models can pose it.
 */
public interface Acting {

    /** What it is doing now; {@link CreatureAction#NONE} when nothing in particular. */
    CreatureAction action();

    /**
     * Start doing {@code action} for {@code ticks} ticks; zero or less keeps it until something
     * else replaces it.
     */
    void act(CreatureAction action, int ticks);

    /** The actions this creature can show besides {@link CreatureAction#NONE}. */
    default Set<CreatureAction> actions() {
        // By default a creature has no actions beyond NONE.
        return Set.of();
    }

    /** The creature this body belongs to. */
    Creature<?> creature();

    /** The way this body moves; its creature's by default. */
    default Creature.Movement movement() {
        // Override this when a body moves differently from its creature.
        return creature().movement();
    }

    /** Who it answers to, if anyone: a summon's caster. None by default. */
    default @Nullable Entity caster() {
        // Null means it answers to no one.
        return null;
    }

    /** Whether it is a summon left without a bond. Never, by default. */
    default boolean unbound() {
        return false;
    }
}
