package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.CreatureAction;
import com.melnevex.adventure.creature.CreatureWorld;
import com.melnevex.adventure.creature.PassiveCreature;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A gazelle. A gazelle that sees a threat alarms its herd: the adults bolt away from it, and the
 * fawns drop flat into the grass to {@link CreatureAction#REST rest} hidden until it passes.
 */
public class Gazelle extends PassiveCreature {

    /** How far a gazelle watches for threats, in blocks. */
    private static final double SIGHT = 12;
    /** How far the alarm carries through the herd. */
    private static final double HERD = 16;

    /** Game time until which this gazelle stays alarmed. */
    private long alarmedUntil;
    /** The threat it last saw, if it is still about. */
    private @Nullable LivingEntity threat;

    public Gazelle(EntityType<? extends Gazelle> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return passiveAttributes(12, 0.3);
    }

    @Override
    protected void addGoals() {
        goalSelector.addGoal(0, new HideGoal());
        goalSelector.addGoal(1, new BoltGoal());
    }

    @Override
    public Set<CreatureAction> actions() {
        return EnumSet.of(CreatureAction.REST, CreatureAction.GRAZE);
    }

    /** Is this gazelle alarmed? */
    public boolean isAlarmed() {
        // The alarm lapses once game time reaches alarmedUntil.
        return alarmedUntil > level().getGameTime();
    }

    /** Alarm this gazelle, and with {@code call} every gazelle of the herd in earshot. */
    void alarm(LivingEntity from, boolean call) {
        // The alarm lasts 100 to 159 ticks, about 5 to 8 seconds.
        alarmedUntil = level().getGameTime() + 100L + random.nextInt(60);
        threat = from;
        // Kin are called with call false, so an alarm spreads one hop and never relays further.
        if (!call) {
            return;
        }
        // The box reaches 16 blocks out horizontally and 6 vertically.
        AABB around = getBoundingBox().inflate(HERD, 6, HERD);
        for (Gazelle kin : level().getEntitiesOfClass(Gazelle.class, around)) {
            // Kin already alarmed keep their own timer and threat.
            if (kin != this && !kin.isAlarmed()) {
                kin.alarm(from, false);
            }
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // An alarmed gazelle stops scanning, so its threat is not updated until the alarm lapses.
        if (!(level() instanceof ServerLevel) || isAlarmed()) {
            return;
        }
        // Once a second, staggered by id, it looks about for threats.
        if ((tickCount + getId()) % 20 == 0) {
            AABB area = getBoundingBox().inflate(SIGHT, 6, SIGHT);
            for (LivingEntity other : level().getEntitiesOfClass(LivingEntity.class, area)) {
                // The box is a cuboid, so the distance check trims it to a 12-block radius. The
                // cheaper tests run before line of sight.
                if (distanceTo(other) <= SIGHT && CreatureWorld.threatens(this, other) && hasLineOfSight(other)) {
                    alarm(other, true);
                    return;
                }
            }
        }
    }

    /** A fawn drops down and keeps still while the herd is alarmed. */
    private final class HideGoal extends Goal {

        HideGoal() {
            // These flags keep lower-priority goals that move, look or jump from running while the
            // fawn hides.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // At priority 0 this outranks PanicGoal, so an alarmed fawn lies still even when hurt.
            return isBaby() && isAlarmed();
        }

        @Override
        public void start() {
            navigation.stop();
            // A ticks value of 0 keeps the rest pose until stop clears it.
            act(CreatureAction.REST, 0);
        }

        @Override
        public void tick() {
            navigation.stop();
        }

        @Override
        public void stop() {
            // The action is cleared only if it is still REST, so another action set meanwhile is
            // kept.
            if (action() == CreatureAction.REST) {
                act(CreatureAction.NONE, 0);
            }
        }
    }

    /** An adult bolts away from the threat while alarmed. */
    private final class BoltGoal extends Goal {

        BoltGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            return !isBaby() && isAlarmed() && threat != null && threat.isAlive();
        }

        @Override
        public void start() {
            run();
        }

        @Override
        public void tick() {
            // The gazelle picks a new target only when the current path ends.
            if (navigation.isDone()) {
                run();
            }
        }

        private void run() {
            if (threat == null) {
                return;
            }
            // Straight away from the threat, ten blocks on.
            Vec3 away = position().subtract(threat.position()).multiply(1, 0, 1);
            // When it stands within 0.01 blocks of the threat horizontally, there is no direction
            // to flee, so the target is its own position.
            Vec3 to = away.lengthSqr() < 1.0E-4 ? position() : position().add(away.normalize().scale(10));
            navigation.moveTo(to.x, to.y, to.z, 1.8);
        }
    }
}
