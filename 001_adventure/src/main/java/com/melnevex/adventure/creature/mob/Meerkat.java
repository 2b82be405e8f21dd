package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.BlockSearch;
import com.melnevex.adventure.creature.CreatureAction;
import com.melnevex.adventure.creature.CreatureSounds;
import com.melnevex.adventure.creature.CreatureWorld;
import com.melnevex.adventure.creature.PassiveCreature;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * A meerkat. It hunts silverfish and endermites.
 * <p>
 * A meerkat that sees a threat sounds the alarm, and every other meerkat in earshot becomes
 * alarmed as well. While alarmed, or at night, a meerkat digs in where it stands, or runs for a
 * patch of soft ground to take cover.
 * <p>
 * Threats are the creatures that threaten it (see {@link CreatureWorld#threatens}) and owls
 * nearby.
 */
public class Meerkat extends PassiveCreature {

    private final BlockSearch softGround = new BlockSearch(8, 3, CreatureWorld::diggable,
            (l, p) -> l.isEmptyBlock(p.above()),
            new BlockSearch.Pace(10, 200, 60, 4));

    /// Game time until which this meerkat stays alarmed.
    private long alarmedUntil;
    /// Ticks left of the watch it is standing, 0 when not standing watch.
    private int sentinelLeft;
    /// The day of its last sunbath.
    private long lastSunbathe = Long.MIN_VALUE;

    public Meerkat(EntityType<? extends Meerkat> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return passiveAttributes(8, 0.3).add(Attributes.ATTACK_DAMAGE, 1.0);
    }

    @Override
    protected void addGoals() {
        goalSelector.addGoal(0, new BurrowGoal());
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, true));
        goalSelector.addGoal(3, new SentinelGoal());
        goalSelector.addGoal(4, new SunbatheGoal());
        goalSelector.addGoal(5, new PoseGoal(CreatureAction.DIG, 200));
        // Standing upright is rarer still.
        goalSelector.addGoal(6, new PoseGoal(CreatureAction.UPRIGHT, 400));

        // Hunts silverfish and endermites.
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Silverfish.class, true));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Endermite.class, true));
    }

    @Override
    public Set<CreatureAction> actions() {
        return EnumSet.of(CreatureAction.UPRIGHT, CreatureAction.DIG, CreatureAction.HIDE);
    }

    /// Is this meerkat currently alarmed?
    public boolean isAlarmed() {
        return alarmedUntil > level().getGameTime();
    }

    /// Is this meerkat standing watch?
    public boolean isSentinel() {
        return sentinelLeft > 0;
    }

    /// Number of burrow-site searches it has made.
    public int burrowSearches() {
        return softGround.scans();
    }

    /**
     * Become alarmed for a few seconds and stop standing watch. With {@code call}, also bark and
     * alarm every meerkat within earshot that isn't alarmed already.
     */
    void alarm(boolean call) {
        // Alarm lasts 120 to 199 ticks from now, about six to ten seconds. Standing watch ends at
        // once, so SentinelGoal stops on its next check.
        alarmedUntil = level().getGameTime() + 120L + random.nextInt(80);
        sentinelLeft = 0;
        if (!call) {
            return;
        }

        makeSound(CreatureSounds.named("meerkat.alarm"));
        AABB around = new AABB(blockPosition()).inflate(20, 8, 20);
        // Kin are alarmed with call false, so they neither bark nor pass the alarm on. One bark
        // reaches only the meerkats inside this box, and the alarm never spreads from meerkat to
        // meerkat.
        for (Meerkat kin: level().getEntitiesOfClass(Meerkat.class, around)) {
            // Skipping kin that are already alarmed keeps their longer remaining time from being
            // cut short by a fresh roll.
            if (kin != this && !kin.isAlarmed()) {
                kin.alarm(false);
            }
        }
    }

    /// Is {@code other} a danger? Creatures that threaten us, and owls within 20 blocks.
    private boolean dangerous(LivingEntity other) {
        return CreatureWorld.threatens(this, other)
                || (other instanceof Owl && distanceTo(other) < 20);
    }

    private @Nullable LivingEntity spot(double range) {
        // The box is a cheap first filter. The exact distance, the danger test and line of sight
        // are then checked for each creature, and the first match is returned.
        AABB area = getBoundingBox().inflate(range, 8, range);
        for (LivingEntity other: level().getEntitiesOfClass(LivingEntity.class, area)) {
            if (distanceTo(other) <= range && dangerous(other) && hasLineOfSight(other)) {
                return other;
            }
        }
        return null;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(level() instanceof ServerLevel)) {
            return;
        }

        // An alarmed meerkat neither counts down its watch nor looks for more threats. So the
        // alarm is not renewed while it runs, and it lapses 120 to 199 ticks after the threat was
        // spotted.
        if (isAlarmed()) {
            return; // already alarmed
        }
        if (isSentinel()) {
            sentinelLeft--;
        }
        // Adding the entity id spreads the once-a-second scan over different ticks for different
        // meerkats. A hiding meerkat does not look out at all.
        if ((tickCount + getId()) % 20 == 0 && action() != CreatureAction.HIDE) {
            // A sentry sees further.
            double range = isSentinel() ? 20 : 6;
            if (spot(range) != null) {
                alarm(true);
            }
        }
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        // A meerkat in its burrow is not seen as an enemy.
        return action() != CreatureAction.HIDE && super.canBeSeenAsEnemy();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Curled in the burrow it is harder to get at. Its "hiding bonus".
        float dealt = action() == CreatureAction.HIDE ? amount * 0.25F : amount;
        return super.hurtServer(level, source, dealt);
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return action() == CreatureAction.HIDE ? null : super.getAmbientSound();
    }

    private void dust() {
        if (level() instanceof ServerLevel server) {
            BlockState ground = level().getBlockState(blockPosition().below());
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    getX(), getY() + 0.1, getZ(), 8, 0.15, 0.1, 0.15, 0.1);
            playSound(ground.getSoundType().getHitSound(), 0.6F, 1.3F);
        }
    }

    /**
     * Bolt for cover when the alarm goes, or the sun goes down. Only settles from a diggable
     * surface; otherwise the meerkat hunts out a patch of soft ground and heads for it, the way a
     * rabbit runs for a hole.
     */
    private final class BurrowGoal extends Goal {

        /**
         * reducedTickDelay scales the 200 ticks to how often this goal is ticked.
         */
        private static final int RUN_TICKS = reducedTickDelay(200);
        private static final int REPLANS = 2;

        private @Nullable BlockPos soft;
        private int running;
        private int replans;

        BurrowGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
        }

        /// The two reasons to stop what it is doing: the alarm, and the night.
        private boolean wantsCover() {
            return isAlarmed() || CreatureWorld.isNight(Meerkat.this);
        }

        @Override
        public boolean canUse() {
            // Cover is sought only on land and from a standing start. Standing on diggable ground
            // lets it dig in place. Otherwise the goal starts only if a soft patch is found.
            if (wantsCover() && !isInWater() && onGround()) {
                if (CreatureWorld.onDiggableGround(Meerkat.this)) {
                    soft = null;
                    return true;
                }
                soft = softGround.find(level(), blockPosition(), random);
                return soft != null;
            }
            return false;
        }

        @Override
        public boolean canContinueToUse() {
            // Hold cover for as long as it is still wanted.
            return wantsCover() && (soft != null
                    || action() == CreatureAction.HIDE || CreatureWorld.onDiggableGround(Meerkat.this));
        }

        @Override
        public void start() {
            running = 0;
            replans = 0;
            if (soft != null) {
                run();
            } else {
                dig();
            }
        }

        private void run() {
            // Getting to cover is urgent. RUN_TICKS still limits how long it may run.
            if (soft != null && !navigation.moveTo(soft.getX() + 0.5, soft.getY() + 1, soft.getZ() + 0.5, 0, 1.5)) {
                giveUp();
            }
        }

        private void giveUp() {
            // Forgetting clears the stored result in the search. Clearing soft then makes
            // canContinueToUse end the goal unless the meerkat is on diggable ground.
            softGround.forget();
            soft = null;
            navigation.stop();
        }

        private void dig() {
            navigation.stop();
            act(CreatureAction.HIDE, 0);
            dust();
        }

        @Override
        public void stop() {
            soft = null;
            if (action() == CreatureAction.HIDE) {
                // Digging out, it stands upright for 30 to 59 ticks before doing anything else.
                act(CreatureAction.UPRIGHT, 30 + random.nextInt(30));
                dust();
            }
        }

        @Override
        public void tick() {
            if (action() == CreatureAction.HIDE) {
                // Parked.
                navigation.stop();
            } else if (CreatureWorld.onDiggableGround(Meerkat.this)) {
                soft = null;
                dig();
            } else if (soft != null && ++running > RUN_TICKS) {
                // Ran too long and STILL not on soft ground. Forget it.
                giveUp();
            } else if (soft != null && navigation.isDone()) {
                // Stopped short: give it a couple more goes at pathfinding, then concede.
                if (++replans > REPLANS) {
                    giveUp();
                } else {
                    run();
                }
            }
        }
    }

    /**
     * Stand upright on a high point during the day to watch for threats. Only one meerkat nearby
     * stands watch at a time.
     */
    private final class SentinelGoal extends Goal {

        private int look;

        SentinelGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Roughly one chance in 100 per check. Babies and alarmed meerkats never stand watch.
            if (isBaby() || isAlarmed() || !CreatureWorld.isDay(Meerkat.this) || random.nextInt(100) != 0) {
                return false;
            }

            // Only if there is no watch out there already — the colony does not need two sentries.
            AABB area = new AABB(blockPosition()).inflate(16, 8, 16);
            for (Meerkat kin: level().getEntitiesOfClass(Meerkat.class, area)) {
                if (kin != Meerkat.this && kin.isSentinel()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            return isSentinel() && !isAlarmed() && CreatureWorld.isDay(Meerkat.this);
        }

        @Override
        public void start() {
            // For half a minute to a minute, or until it spots something.
            sentinelLeft = 600 + random.nextInt(600);
            BlockPos point = CreatureWorld.nearest(level(), blockPosition().above(4), 5, 4,
                    (l, p) -> l.getBlockState(p).isSolid()
                            && l.isEmptyBlock(p.above()) && l.isEmptyBlock(p.above(2)));
            // It climbs only to a high point at or above its own height. Otherwise it stands watch
            // where it is.
            if (point != null && point.getY() >= getBlockY()) {
                navigation.moveTo(point.getX() + 0.5, point.getY() + 1, point.getZ() + 0.5, 1);
            }
        }

        @Override
        public void stop() {
            sentinelLeft = 0;
            if (action() == CreatureAction.UPRIGHT) {
                act(CreatureAction.NONE, 0);
            }
        }

        @Override
        public void tick() {
            // It stands upright only once it has arrived. While moving, tick does nothing else,
            // and look is not counted down.
            if (!navigation.isDone()) {
                return;
            }
            if (action() != CreatureAction.UPRIGHT) {
                act(CreatureAction.UPRIGHT, 0);
            }
            if (--look <= 0) {
                // Every so often, look off in a random direction around it.
                look = 30 + random.nextInt(40);
                // The turn is within 120 degrees either side of where it faces now. The look
                // target is 8 blocks out, one block above eye level.
                float turn = (random.nextFloat() - 0.5F) * 240;
                double yaw = Math.toRadians(getYRot() + turn);
                getLookControl().setLookAt(getX() - Math.sin(yaw) * 8,
                        getEyeY() + 1, getZ() + Math.cos(yaw) * 8);
            }
        }
    }

    /**
     * Stand upright and turn the sun side to the sunrise to warm up. Once a day, in the morning,
     * and only in the open sky.
     */
    private final class SunbatheGoal extends Goal {

        private int ticks;

        SunbatheGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        private long day() {
            return CreatureWorld.day(Meerkat.this);
        }

        @Override
        public boolean canUse() {
            // lastSunbathe starts at Long.MIN_VALUE, so the first morning always qualifies. After
            // that, at most once per day number.
            return !isAlarmed() && lastSunbathe != day()
                    && CreatureWorld.isMorning(level(), blockPosition())
                    && CreatureWorld.isDay(Meerkat.this)
                    && level().canSeeSky(blockPosition())
                    && random.nextInt(60) == 0;
        }

        @Override
        public boolean canContinueToUse() {
            return ticks > 0 && !isAlarmed();
        }

        @Override
        public void start() {
            ticks = 200 + random.nextInt(200);
            lastSunbathe = day();
            navigation.stop();
            act(CreatureAction.UPRIGHT, 0);
        }

        @Override
        public void stop() {
            if (action() == CreatureAction.UPRIGHT) {
                act(CreatureAction.NONE, 0);
            }
        }

        @Override
        public void tick() {
            ticks--;
            // Face east, to the sunrise.
            setYRot(-90);
            yBodyRot = -90;
            getLookControl().setLookAt(getX() + 10, getEyeY() + 4, getZ());
        }
    }

    /**
     * Hold a pose for a few seconds: stand upright on its tail, or dig at nothing in particular.
     */
    private final class PoseGoal extends Goal {

        private final CreatureAction pose;
        private final int chance;

        private int ticks;
        private @Nullable Player watched;

        PoseGoal(CreatureAction pose, int chance) {
            this.pose = pose;
            this.chance = chance;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            if (isAlarmed() || !onGround() || action() != CreatureAction.NONE) {
                return false;
            }

            if (pose == CreatureAction.DIG) {
                return CreatureWorld.onDiggableGround(Meerkat.this) && random.nextInt(chance) == 0;
            }

            // A sneaking player close by makes the pose more likely, and gets watched.
            watched = level().getNearestPlayer(Meerkat.this, 6);
            if (watched != null && !watched.isShiftKeyDown()) {
                watched = null;
            }
            return random.nextInt(watched != null ? 40 : chance) == 0;
        }

        @Override
        public boolean canContinueToUse() {
            return ticks > 0 && !isAlarmed();
        }

        @Override
        public void start() {
            ticks = 30 + random.nextInt(50);
            navigation.stop();
            act(pose, 0);
            if (pose == CreatureAction.DIG) {
                dust();
            }
        }

        @Override
        public void stop() {
            watched = null;
            if (action() == pose) {
                act(CreatureAction.NONE, 0);
            }
        }

        @Override
        public void tick() {
            ticks--;

            if (watched != null) {
                getLookControl().setLookAt(watched);
            }

            // ticks counts down, so dust comes every 15 ticks during the pose, including at 0 on
            // the last tick.
            if (pose == CreatureAction.DIG && ticks % 15 == 0) {
                dust();
            }
        }
    }
}
