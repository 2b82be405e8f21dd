package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.BlockSearch;
import com.melnevex.adventure.creature.CreatureAction;
import com.melnevex.adventure.creature.PassiveCreature;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A honey badger. Poison does not take on it. It seeks out full beehives and nests and digs the
 * honey out of them, and fights back when hurt.
 */
public class HoneyBadger extends PassiveCreature {

    /** Honey level of a full hive. */
    private static final int FULL = BeehiveBlock.MAX_HONEY_LEVELS;
    /** Ticks spent digging at a hive before it is empty. */
    private static final int DIG_TICKS = 40;

    private final BlockSearch hives = new BlockSearch(12, 4,
            HoneyBadger::full,
            (l, p) -> true,
            new BlockSearch.Pace(20, 400, 100, 6));

    public HoneyBadger(EntityType<? extends HoneyBadger> type, Level level) {
        super(type, level);
    }

    /** Whether {@code state} is a full beehive or nest. */
    private static boolean full(BlockState state) {
        // Full means the honey level has reached the block's maximum. A partly filled hive is
        // ignored.
        return state.is(BlockTags.BEEHIVES) && state.getValue(BeehiveBlock.HONEY_LEVEL) >= FULL;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return passiveAttributes(16, 0.3).add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 4.0);
    }

    @Override
    protected void addGoals() {
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.3, true));
        goalSelector.addGoal(3, new RaidGoal());
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override
    public Set<CreatureAction> actions() {
        return EnumSet.of(CreatureAction.DIG);
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Snake venom and bee stings alike: poison never takes.
        return !effect.is(MobEffects.POISON) && super.canBeAffected(effect);
    }

    /** Walk to a full hive, dig at it, and leave it empty. */
    private final class RaidGoal extends Goal {

        private @Nullable BlockPos hive;
        private int digging;

        RaidGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Babies never raid. Neither does a badger that has an attack target.
            if (isBaby() || getTarget() != null) {
                return false;
            }
            // The hive is null when the search finds nothing, and then the goal does not start.
            hive = hives.find(level(), blockPosition(), random);
            return hive != null;
        }

        @Override
        public boolean canContinueToUse() {
            // The raid ends when the hive is no longer full, whoever emptied it, or when a target
            // appears.
            return hive != null && full(level().getBlockState(hive)) && getTarget() == null;
        }

        @Override
        public void start() {
            // The dig counter restarts for every raid.
            digging = 0;
            // The hive is non-null here because canUse has just set it.
            navigation.moveTo(hive.getX() + 0.5, hive.getY(), hive.getZ() + 0.5, 1.1);
        }

        @Override
        public void stop() {
            // Clearing the hive makes the next canUse search afresh.
            hive = null;
            if (action() == CreatureAction.DIG) {
                act(CreatureAction.NONE, 0);
            }
        }

        @Override
        public void tick() {
            getLookControl().setLookAt(hive.getX() + 0.5, hive.getY() + 0.5, hive.getZ() + 0.5);
            // Within reach of the hive's centre: dig at it until it is empty.
            if (distanceToSqr(hive.getX() + 0.5, hive.getY() + 0.5, hive.getZ() + 0.5) < 4.0) {
                navigation.stop();
                if (action() != CreatureAction.DIG) {
                    act(CreatureAction.DIG, 0);
                }
                // Forty ticks is 2 seconds of digging.
                if (++digging >= DIG_TICKS) {
                    BlockState state = level().getBlockState(hive);
                    // Setting the honey level to 0 makes canContinueToUse fail, which ends the
                    // goal.
                    level().setBlockAndUpdate(hive, state.setValue(BeehiveBlock.HONEY_LEVEL, 0));
                    playSound(SoundEvents.HONEY_DRINK, 1.0F, 1.0F);
                    heal(4);
                    hives.forget();
                }
            } else if (navigation.isDone()) {
                // It repaths only when the last path has ended.
                navigation.moveTo(hive.getX() + 0.5, hive.getY(), hive.getZ() + 0.5, 1.1);
            }
        }
    }
}
