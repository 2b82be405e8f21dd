package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.BlockSearch;
import com.melnevex.adventure.creature.CreatureAction;
import com.melnevex.adventure.creature.CreatureItems;
import com.melnevex.adventure.creature.CreatureSounds;
import com.melnevex.adventure.creature.CreatureWorld;
import com.melnevex.adventure.creature.PassiveCreature;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * An owl. At night it hunts rabbits and bats; during the day it roosts and
 * {@link CreatureAction#REST REST}s.
 * <p>
 * Now and then an adult owl brings up a pellet, sooner after a kill.
 * <p>
 * Owls nearby alarm meerkats.
 */
public class Owl extends PassiveCreature {

    /// Ticks until the next pellet, counted as an adult.
    private int pelletTime;

    public Owl(EntityType<? extends Owl> type, Level level) {
        super(type, level);
        // The first pellet comes 12000 to 23999 ticks after spawning. The same range is rolled
        // after each pellet.
        pelletTime = 12000 + random.nextInt(12000);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return passiveAttributes(8, 0.2)
                .add(Attributes.FLYING_SPEED, 0.45)
                .add(Attributes.ATTACK_DAMAGE, 3.0);
    }

    @Override
    protected void addGoals() {
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.4, true));
        goalSelector.addGoal(3, new RoostGoal());

        // Catch the prey. Night-time only, as an adult, and not while resting.
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Rabbit.class, 20, true, false,
                (t, l) -> hunting()));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Bat.class, 20, true, false,
                (t, l) -> hunting()));
    }

    @Override
    public Set<CreatureAction> actions() {
        return EnumSet.of(CreatureAction.REST);
    }

    /// Is this owl out hunting? Night-time, an adult, and not resting.
    private boolean hunting() {
        return CreatureWorld.isNight(this) && !isBaby() && action() != CreatureAction.REST;
    }

    @Override
    public int getMaxHeadYRot() {
        return 170; // owls, famously
    }

    @Override
    public void aiStep() {
        super.aiStep();

        // Only adults on the server count down. A baby's timer waits until it grows up.
        if (!(level() instanceof ServerLevel server && isAlive() && !isBaby())) {
            return;
        }

        if (--pelletTime <= 0) {
            spawnAtLocation(server, new ItemStack(CreatureItems.OWL_PELLET.get()));
            makeSound(CreatureSounds.named("owl.pellet"));
            pelletTime = 12000 + random.nextInt(12000);
        }
    }

    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity entity, DamageSource source) {
        if (entity instanceof Rabbit || entity instanceof Bat) {
            // A meal: less of a wait for the next pellet.
            pelletTime = Math.min(pelletTime, 600 + random.nextInt(600));
            heal(3);
        }
        return super.killedEntity(level, entity, source);
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // Calls only at night, and not while resting.
        return action() != CreatureAction.REST && CreatureWorld.isNight(this) ? super.getAmbientSound() : null;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 300;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("PelletTime", pelletTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // An owl saved without the key gets a 12000-tick wait instead of a random one.
        pelletTime = input.getIntOr("PelletTime", 12000);
    }

    /**
     * Perch on a branch of leaves or logs for the day.
     * <p>
     * An owl that has not settled within {@link #GIVE_UP} ticks gives up and forgets the branch.
     */
    private final class RoostGoal extends Goal {

        private static final int GIVE_UP = 600;

        private final BlockSearch branches = new BlockSearch(8, 6,
                state -> state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS),
                (l, p) -> l.isEmptyBlock(p.above()) && l.isEmptyBlock(p.above(2)),
                new BlockSearch.Pace(1, GIVE_UP, 100, 8));

        private @Nullable BlockPos perch;
        private int ticks;

        RoostGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            if (!CreatureWorld.isDay(Owl.this) || getTarget() != null || random.nextInt(10) != 0) {
                return false;
            }

            // Comparing the scan count shows whether find ran a fresh search this call or answered
            // from its pace or cache.
            int before = branches.scans();
            BlockPos branch = branches.find(level(), blockPosition(), random);
            boolean looked = branches.scans() > before;

            // Prefer the branch. If a fresh search found none, an owl on the ground roosts
            // where it stands.
            perch = branch != null ? branch.above()
                    : looked && onGround() ? blockPosition() : null;
            return perch != null;
        }

        @Override
        public boolean canContinueToUse() {
            // ticks counts only time spent reaching the perch, so a resting owl is never timed
            // out. Hurt, a target, nightfall or a nearby player end the roost.
            return perch != null && CreatureWorld.isDay(Owl.this) && getTarget() == null
                    && ticks < GIVE_UP && !disturbed();
        }

        /// Anything far too close for a sleeping owl: being hit, or a person walking under it.
        private boolean disturbed() {
            if (hurtTime > 0) {
                return true;
            }
            Player near = level().getNearestPlayer(Owl.this, 3);
            // Sneaking players and spectators do not wake it.
            return near != null && !near.isShiftKeyDown() && !near.isSpectator();
        }

        @Override
        public void start() {
            ticks = 0;
            navigation.moveTo(perch.getX() + 0.5, perch.getY(), perch.getZ() + 0.5, 1.0);
        }

        @Override
        public void stop() {
            perch = null;
            // Only a timed-out roost forgets the branch. Being disturbed or nightfall keeps it for
            // next time.
            if (ticks >= GIVE_UP) {
                branches.forget();
            }
            if (action() == CreatureAction.REST) {
                act(CreatureAction.NONE, 0);
            }
        }

        @Override
        public void tick() {
            if (action() == CreatureAction.REST) {
                navigation.stop();
                return;
            }

            ticks++;
            // This is squared distance, so the owl settles within about 1.22 blocks of the perch's
            // bottom centre, and only once on the ground.
            if (onGround() && distanceToSqr(Vec3.atBottomCenterOf(perch)) < 1.5) {
                // At the perch, and nothing to chase: tuck in for the day.
                navigation.stop();
                act(CreatureAction.REST, 0);
            } else if (navigation.isDone()) {
                // Stopped short: keep going until it gives up.
                navigation.moveTo(perch.getX() + 0.5, perch.getY(), perch.getZ() + 0.5, 1.0);
            }
        }
    }
}
