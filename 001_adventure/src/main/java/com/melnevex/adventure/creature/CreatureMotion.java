package com.melnevex.adventure.creature;

import java.util.function.Predicate;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

import org.jspecify.annotations.Nullable;

/**
 * How a creature gets about, by its {@link Creature.Movement}: path costs, move and look
 * controls, navigation and the wandering goals. A {@code null} control or navigation keeps the
 * mob's own (ground) one.
 */
public final class CreatureMotion {

    /** Sets the path costs for the way it moves. */
    public static void pathCosts(Mob mob, Creature.Movement movement) {
        switch (movement) {
            // Water costs nothing, so paths cross it freely.
            case SWIM, DIVE, CRAWL -> mob.setPathfindingMalus(PathType.WATER, 0.0F);
            case FLY -> {
                // A malus of -1 closes these nodes, so fliers never path through fire danger or
                // water.
                mob.setPathfindingMalus(PathType.DANGER_FIRE, -1.0F);
                mob.setPathfindingMalus(PathType.WATER, -1.0F);
            }
            case WALK -> {
            }
        }
    }

    /** The move control for the way it moves, or {@code null} for the walking one. */
    public static @Nullable MoveControl moveControl(Mob mob, Creature<?> creature) {
        return switch (creature.movement()) {
            // Turns at most 20° per tick. Hovering keeps it weightless when it stops, so it does
            // not drop.
            case FLY -> new FlyingMoveControl(mob, 20, true);
            // Pitch turns up to 85° and yaw turns by swimTurn. Speed factors are 0.1 in water and
            // 0.5 out of it, and gravity applies.
            case SWIM, DIVE -> new SmoothSwimmingMoveControl(mob, 85, creature.swimTurn(), 0.1F, 0.5F, true);
            // Crawlers keep the walking control even though water costs them nothing to path
            // through.
            case WALK, CRAWL -> null;
        };
    }

    /** The look control for the way it moves, or {@code null} for the usual one. */
    public static @Nullable LookControl lookControl(Mob mob, Creature.Movement movement) {
        // The head turns at most 10° off the body.
        return movement.swims() ? new SmoothSwimmingLookControl(mob, 10) : null;
    }

    /** The navigation for the way it moves, or {@code null} for ground navigation. */
    public static @Nullable PathNavigation navigation(Mob mob, Level level, Creature.Movement movement) {
        return switch (movement) {
            case FLY -> {
                FlyingPathNavigation flying = new FlyingPathNavigation(mob, level);
                // Fliers never open doors, and can float in water.
                flying.setCanOpenDoors(false);
                flying.setCanFloat(true);
                yield flying;
            }
            // SWIM paths stay in water. DIVE and CRAWL can also path on land.
            case SWIM -> new WaterBoundPathNavigation(mob, level);
            case DIVE, CRAWL -> new AmphibiousPathNavigation(mob, level);
            case WALK -> null;
        };
    }

    /**
     * Adds the wandering goals for the way it moves, and a tempt goal when {@code tempt} is given.
     *
     * @param speed the wandering speed
     */
    public static void addGoals(PathfinderMob mob, Creature<?> creature,
            @Nullable Predicate<ItemStack> tempt, double speed) {
        Creature.Movement movement = creature.movement();
        if (!movement.aquatic()) {
            // Priority 0 keeps land and air creatures afloat. Aquatic ones get no FloatGoal, so
            // they can stay under.
            mob.goalSelector.addGoal(0, new FloatGoal(mob));
        }
        if (tempt != null) {
            // Tempted creatures follow at 1.25 times the wandering speed. False means sudden moves
            // by the player don't scare them off.
            mob.goalSelector.addGoal(3, new TemptGoal(mob, speed * 1.25, tempt, false));
        }
        switch (movement) {
            case WALK -> mob.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(mob, speed));
            case FLY -> mob.goalSelector.addGoal(5, new WaterAvoidingRandomFlyingGoal(mob, speed));
            // A swimmer picks a new spot on average once every 10 ticks.
            case SWIM, DIVE -> mob.goalSelector.addGoal(5, new RandomSwimmingGoal(mob, speed, 10));
            // Crawlers wander at half speed.
            case CRAWL -> mob.goalSelector.addGoal(5, new RandomStrollGoal(mob, speed * 0.5));
        }
    }

    private CreatureMotion() {
    }
}
