package com.melnevex.core.environment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A hook that adjusts an environment {@link Reading}. Registered modifiers run ordered by their
 * {@link Source}, and within one source in registration order.
 */
@FunctionalInterface
public interface EnvironmentModifier {

    /** What kind of mechanism a modifier belongs to; earlier tiers run first. */
    enum Source {
        /** Facts of the world itself. */
        WORLD,
        /** Magical effects. */
        MAGIC,
        /** Technological mechanisms. */
        TECH
    }

    /**
     * Folds this modifier's effect into the reading for {@code pos}.
     *
     * @param reading the reading with the modifiers before this one already applied
     * @return the reading to hand the next modifier
     */
    Reading modify(Level level, BlockPos pos, Reading reading);

    /** {@link Source#WORLD} unless overridden. */
    default Source source() {
        return Source.WORLD;
    }

    /** Where this modifier applies; everywhere unless overridden. */
    default Reach reach() {
        return Reach.EVERYWHERE;
    }

    /** Wraps {@code body} so it only runs where {@code reach} covers the position. */
    static EnvironmentModifier of(Source source, Reach reach, EnvironmentModifier body) {
        return new EnvironmentModifier() {
            @Override
            public Reading modify(Level level, BlockPos pos, Reading reading) {
                // The reach is checked on every call, so the wrapped body never sees positions
                // outside it.
                return reach.covers(level, pos) ? body.modify(level, pos, reading) : reading;
            }

            @Override
            public Source source() {
                return source;
            }

            @Override
            public Reach reach() {
                return reach;
            }
        };
    }

    /** Adds {@code modifier} after the others of its source. */
    static void register(EnvironmentModifier modifier) {
        Holder.add(modifier);
    }

    /** Removes {@code modifier}. No-op when it is not present. */
    static void unregister(EnvironmentModifier modifier) {
        // Removes by equals, which for these modifiers is identity unless an implementation
        // overrides it.
        Holder.ALL.remove(modifier);
    }

    /** Every registered modifier, in evaluation order. Readable from any thread. */
    static List<EnvironmentModifier> all() {
        // A read-only view over the live copy-on-write list; iteration sees a snapshot and never
        // throws on concurrent change.
        return Collections.unmodifiableList(Holder.ALL);
    }

    /** Whether any registered modifier's reach covers the centre of {@code pos}. */
    static boolean reaches(Level level, BlockPos pos) {
        // Tests the block centre so region edges on whole-block boundaries behave predictably.
        return reaches(level.dimension(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /** @see #reaches(Level, BlockPos) */
    static boolean reaches(ResourceKey<Level> dimension, double x, double y, double z) {
        for (EnvironmentModifier modifier : Holder.ALL) {
            // Stops at the first covering reach; EVERYWHERE makes every position reachable.
            if (modifier.reach().covers(dimension, x, y, z)) return true;
        }
        return false;
    }

    /** The region a modifier applies in. */
    sealed interface Reach permits Reach.Everywhere, Reach.Nowhere, Reach.Box, Reach.Sphere {
        Reach EVERYWHERE = new Everywhere();
        Reach NOWHERE = new Nowhere();

        boolean covers(ResourceKey<Level> dimension, double x, double y, double z);

        default boolean covers(Level level, BlockPos pos) {
            // Same centre convention as reaches(Level, BlockPos).
            return covers(level.dimension(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        }

        static Reach box(ResourceKey<Level> dimension, AABB box) {
            return new Box(dimension, box);
        }

        static Reach blocks(ResourceKey<Level> dimension, BlockPos a, BlockPos b) {
            // Expands to the full blocks of both corners, so both corner blocks are covered.
            return new Box(dimension, AABB.encapsulatingFullBlocks(a, b));
        }

        static Reach sphere(ResourceKey<Level> dimension, Vec3 centre, double radius) {
            // A negative radius is treated as zero, which covers only the exact centre point.
            return new Sphere(dimension, centre, Math.max(0, radius));
        }

        record Everywhere() implements Reach {
            @Override
            public boolean covers(ResourceKey<Level> dimension, double x, double y, double z) {
                return true;
            }
        }

        record Nowhere() implements Reach {
            @Override
            public boolean covers(ResourceKey<Level> dimension, double x, double y, double z) {
                return false;
            }
        }

        record Box(ResourceKey<Level> dimension, AABB box) implements Reach {
            @Override
            public boolean covers(ResourceKey<Level> dimension, double x, double y, double z) {
                // A box in another dimension never covers, even at matching coordinates.
                return this.dimension.equals(dimension) && box.contains(x, y, z);
            }
        }

        record Sphere(ResourceKey<Level> dimension, Vec3 centre, double radius) implements Reach {
            @Override
            public boolean covers(ResourceKey<Level> dimension, double x, double y, double z) {
                // Compares squared distances to avoid a square root; the boundary is included.
                return this.dimension.equals(dimension) && centre.distanceToSqr(x, y, z) <= radius * radius;
            }
        }
    }

    final class Holder {
        private static final List<EnvironmentModifier> ALL = new CopyOnWriteArrayList<>();

        private Holder() {
        }

        /**
         * Synchronised so two registrations cannot pick the same slot from a stale scan.
         */
        private static synchronized void add(EnvironmentModifier modifier) {
            Source source = modifier.source();
            int at = ALL.size();
            for (int i = 0; i < ALL.size(); i++) {
                // Inserts before the first strictly later source, so equal sources keep
                // registration order.
                if (ALL.get(i).source().compareTo(source) > 0) {
                    at = i;
                    break;
                }
            }
            ALL.add(at, modifier);
        }
    }
}
