package com.melnevex.adventure.creature;

import com.melnevex.core.time.LocalTime;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * What creatures read from the world around them: the time of day where they stand (local time,
 * so a creature on a planet keeps its own clock), soft ground, threats, and the nearest block of a
 * kind.
 */
public final class CreatureWorld {

    /** Local time at which night begins, in ticks of the day. */
    private static final int DUSK = 13000;
    /** Local time at which night ends. */
    private static final int DAWN = 23000;
    /** Local time at which the morning ends. */
    private static final int MORNING_END = 4000;

    /** Whether it is night where {@code entity} stands. */
    public static boolean isNight(Entity entity) {
        int time = LocalTime.timeOfDay(entity.level(), entity.getX());
        // Night runs from 13000 to 22999. For example, 18000 is night and 23000 is day.
        return time >= DUSK && time < DAWN;
    }

    /** Whether it is day where {@code entity} stands. */
    public static boolean isDay(Entity entity) {
        return !isNight(entity);
    }

    /** Whether it is morning at {@code pos}: from dawn until a third of the day has passed. */
    public static boolean isMorning(Level level, BlockPos pos) {
        // The block's centre x is used, matching how entity positions are read.
        int time = LocalTime.timeOfDay(level, pos.getX() + 0.5);
        // Morning wraps past the end of the day: 23000 to 23999, then 0 to 3999.
        return time >= DAWN || time < MORNING_END;
    }

    /** The local day number where {@code entity} stands. */
    public static long day(Entity entity) {
        return LocalTime.day(entity.level(), entity.getX());
    }

    /** Soft ground a burrower can dig into: sand, dirt, gravel and clay. */
    public static boolean diggable(BlockState state) {
        return state.is(BlockTags.SAND) || state.is(BlockTags.DIRT)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY);
    }

    /** Whether {@code mob} stands on diggable ground. */
    public static boolean onDiggableGround(Mob mob) {
        // Reads the block under its feet. A creature off the ground is never on diggable ground.
        return mob.onGround() && diggable(mob.level().getBlockState(mob.blockPosition().below()));
    }

    /**
     * Whether {@code other} is a danger to {@code self}: a living monster, or any mob hunting it.
     * Its own kind never is.
     */
    public static boolean threatens(LivingEntity self, LivingEntity other) {
        // Its own type is never a threat, even one targeting it.
        if (other == self || !other.isAlive() || other.getType() == self.getType()) {
            return false;
        }
        // A monster counts as a threat even when it has no target.
        return other instanceof Enemy || (other instanceof Mob mob && mob.getTarget() == self);
    }

    /**
     * The nearest position in the box (half sizes {@code h} across and {@code v} up and down)
     * around {@code center} that passes {@code test}; where two are equally near, the one met
     * first going through the box from its low corner wins. {@code null} if none.
     */
    public static @Nullable BlockPos nearest(Level level, BlockPos center, int h, int v,
            BiPredicate<Level, BlockPos> test) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // The loop reuses one mutable position, hence the immutable copy. With h 8 and v 4 it
        // walks 17 × 9 × 17 = 2601 positions.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-h, -v, -h), center.offset(h, v, h))) {
            double distance = pos.distSqr(center);
            // Distance is checked first, so the test runs only on nearer positions. The strict <
            // keeps the first one met on ties.
            if (distance < bestDistance && test.test(level, pos)) {
                best = pos.immutable();
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * As {@link #nearest(Level, BlockPos, int, int, BiPredicate)}, with the test split in two:
     * {@code kind} on the block state, {@code room} on the position.
     */
    public static @Nullable BlockPos nearest(Level level, BlockPos center, int h, int v,
            Predicate<BlockState> kind, BiPredicate<Level, BlockPos> room) {
        // The room test runs only on positions whose state already passes kind.
        return nearest(level, center, h, v, (l, p) -> kind.test(l.getBlockState(p)) && room.test(l, p));
    }

    private CreatureWorld() {
    }
}
