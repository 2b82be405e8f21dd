package com.melnevex.tech.travel.zipline;

import com.melnevex.core.tier.Tier;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.PositionAndRotation;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoveSimulationType;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The trolley that carries a rider down a zip line. The server publishes the
 * motion plan through synced data, and both sides step it with the shared
 * {@link ZipPhysics} formula.
 */
public class ZipTrolley extends Entity {

    // The line itself: origin, direction, length and tier.
    private static final EntityDataAccessor<BlockPos> DATA_ORIGIN_BLOCK = SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Vector3fc> DATA_ORIGIN = SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> DATA_DIR = SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> DATA_LENGTH = SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_TIER = SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.INT);

    // The current motion plan. The id changes with every new plan so the
    // client knows to pick it up.
    private static final EntityDataAccessor<Integer> DATA_PLAN_ID = SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_PLAN_S = SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_PLAN_V = SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> DATA_PLAN_FLAGS = SynchedEntityData.defineId(ZipTrolley.class, EntityDataSerializers.BYTE);

    /** Ticks after reaching the lower hook before the rider is set down. */
    public static final int SET_DOWN_TICKS = 10;
    /** How often, in ticks, the line is checked to still be strung. */
    private static final int CHECK_LINE_TICKS = 20;

    /**
     * Starts 1.5 blocks past the origin, matching the synced default and the start used when
     * hooked.
     */
    private double s = 1.5;
    private double v;
    private boolean braking;
    /** Held at the plan's start by an obstruction ahead of it. */
    private boolean held;
    /** Id of the last plan published or received; 0 before any plan. */
    private int planId;
    /** Whether the rider was already told about the current obstruction. */
    private boolean told;
    /** Reached the lower hook and waiting (on the server) to be set down. */
    private boolean arrived;
    private int arrivedTicks;
    /**
     * Client-only: the offset between the shown position and the last received
     * plan, eased away over a few ticks instead of snapping.
     */
    private double ease;
    /**
     * The position the trolley was last placed at, so that when something else
     * moves it the origin can be carried along.
     */
    private @Nullable Vec3 placed;
    /** -1 follow live input, 1 test-hold down, 0 test-let go. */
    private int testBrake = -1;

    public ZipTrolley(EntityType<? extends ZipTrolley> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * lowerHookTo is the offset from the upper hook to the lower one, not an absolute position;
     * its length becomes the line length.
     */
    static ZipTrolley hook(ServerLevel level, Vec3 upperHook, Vec3 lowerHookTo, ZipTier tier) {
        ZipTrolley trolley = new ZipTrolley(ZipContent.TROLLEY.get(), level);
        Vec3 dir = lowerHookTo.normalize();
        trolley.setOrigin(upperHook);
        trolley.entityData.set(DATA_DIR, new Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
        trolley.entityData.set(DATA_LENGTH, (float) lowerHookTo.length());
        trolley.entityData.set(DATA_TIER, tier.tier().number());
        // Start just past the upper hook.
        trolley.publish(1.5, 0.0, false, false);
        Vec3 at = trolley.pointAt(trolley.s);
        trolley.setPos(at);
        trolley.placed = at;
        level.addFreshEntity(trolley);
        return trolley;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(DATA_ORIGIN_BLOCK, BlockPos.ZERO);
        data.define(DATA_ORIGIN, new Vector3f());
        data.define(DATA_DIR, new Vector3f(1, 0, 0));
        data.define(DATA_LENGTH, 0F);
        data.define(DATA_TIER, 1);
        data.define(DATA_PLAN_ID, 0);
        data.define(DATA_PLAN_S, 1.5F);
        data.define(DATA_PLAN_V, 0F);
        data.define(DATA_PLAN_FLAGS, (byte) 0);
    }

    public Vec3 origin() {
        BlockPos block = entityData.get(DATA_ORIGIN_BLOCK);
        Vector3fc offset = entityData.get(DATA_ORIGIN);
        return new Vec3((double) block.getX() + offset.x(), (double) block.getY() + offset.y(), (double) block.getZ() + offset.z());
    }

    /** Stores the origin as a block position plus a float offset within that block. */
    private void setOrigin(Vec3 origin) {
        // Whole blocks go in the block position and only the remainder goes in the floats, so
        // precision holds far from the world origin.
        BlockPos block = BlockPos.containing(origin);
        entityData.set(DATA_ORIGIN_BLOCK, block);
        entityData.set(DATA_ORIGIN, new Vector3f(
            (float) (origin.x - block.getX()),
            (float) (origin.y - block.getY()),
            (float) (origin.z - block.getZ())));
    }

    public Vec3 dir() {
        Vector3fc d = entityData.get(DATA_DIR);
        return new Vec3(d.x(), d.y(), d.z());
    }

    public double length() {
        return entityData.get(DATA_LENGTH);
    }

    /** The distance the trolley settles at: 1.5 blocks short of the lower hook. */
    public double end() {
        // Never below 1.5, so a line of 3 blocks or less ends where the trolley starts and it
        // arrives at once.
        return Math.max(1.5, length() - 1.5);
    }

    public ZipTier tier() {
        return ZipTier.of(Tier.clamp(entityData.get(DATA_TIER)));
    }

    public ZipPhysics.Slope slope() {
        Vec3 d = dir();
        // A downward line has a negative y direction, so the first value is positive when the line
        // descends.
        return new ZipPhysics.Slope(-d.y, Math.sqrt(d.x * d.x + d.z * d.z));
    }

    public double along() {
        return s;
    }

    public double speed() {
        return v;
    }

    public boolean arrived() {
        return arrived;
    }

    /** The point {@code at} blocks along the line, measured from the origin. */
    public Vec3 pointAt(double at) {
        return origin().add(dir().scale(at));
    }

    public BlockPos upperAnchor() {
        return BlockPos.containing(origin().subtract(0, 0.25, 0));
    }

    public BlockPos lowerAnchor() {
        return BlockPos.containing(pointAt(length()).subtract(0, 0.25, 0));
    }

    /** Both sides simulate the trolley's movement from the published plan. */
    @Override
    public MoveSimulationType getMoveSimulationType() {
        return MoveSimulationType.SERVER_AND_CLIENT;
    }

    /**
     * s and v are rounded to float here, as they are in synced data, so the server steps from the
     * same values the client receives.
     */
    private void publish(double at, double speed, boolean brake, boolean stop) {
        planId++;
        s = (float) at;
        v = (float) speed;
        braking = brake;
        held = stop;
        entityData.set(DATA_PLAN_S, (float) at);
        entityData.set(DATA_PLAN_V, (float) speed);
        entityData.set(DATA_PLAN_FLAGS, (byte) ((brake ? 1 : 0) | (stop ? 2 : 0)));
        // The id is set last, so when the client sees the new id the rest of the plan is already
        // in place.
        entityData.set(DATA_PLAN_ID, planId);
    }

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> updated) {
        super.onSyncedDataUpdated(updated);
        // Only the client takes plans from synced data; the server already holds them from
        // publish.
        if (!level().isClientSide()) return;

        int id = entityData.get(DATA_PLAN_ID);
        // Updates to other fields, such as origin or tier, do not restart the plan.
        if (id == planId) return;

        // Read before s is replaced, so the ease keeps the trolley where it was shown. For
        // example, with s at 10.2 shown and 10.0 received, ease is 0.2 and shrinks by 0.6 each
        // tick.
        double shown = s + ease;
        planId = id;
        s = entityData.get(DATA_PLAN_S);
        v = entityData.get(DATA_PLAN_V);
        byte flags = entityData.get(DATA_PLAN_FLAGS);
        braking = (flags & 1) != 0;
        held = (flags & 2) != 0;
        // A large distance apart means a freshly streamed line, not a
        // correction: there is nothing to ease from.
        ease = (placed == null || Math.abs(shown - s) > 8.0)
            ? 0.0
            : shown - s;
    }

    /** One tick of the shared formula from the current plan; a held trolley stays put. */
    private double[] stepPlan() {
        // A held trolley has speed 0 so it resumes from rest.
        if (held) return new double[] { s, 0.0 };
        ZipTier tier = tier();
        return ZipPhysics.step(s, v, end(), slope(), tier.friction(), tier.topSpeed(), braking);
    }

    /** Places the trolley and its rider at {@code at} along the line. */
    private void placeAt(double at) {
        Vec3 at3 = pointAt(at);
        setPos(at3);
        placed = at3;
        for (Entity rider : getPassengers()) {
            positionRider(rider);
        }
    }

    /**
     * When something else moved the trolley, the origin is carried along by the
     * same amount, so {@code s} stays valid on the moved line.
     */
    private void followTeleport() {
        if (placed == null) return;
        // Measures how far the position moved since the last placeAt, which is the amount the
        // origin has to follow.
        Vec3 carried = position().subtract(placed);
        // The client only follows moves of more than 8 blocks; the server
        // follows any noticeable move.
        if (carried.lengthSqr() < (level().isClientSide() ? 64.0 : 1e-6)) return;
        setOrigin(origin().add(carried));
        // Not set on too small a move, so smaller client drifts add up until they pass 8 blocks.
        placed = position();
    }

    @Override
    public void tick() {
        // Runs before followTeleport so any move this tick is counted before the new step.
        super.tick();
        followTeleport();
        if (level().isClientSide()) {
            clientTick();
        } else {
            serverTick((ServerLevel) level());
        }
    }

    private void clientTick() {
        double[] next = stepPlan();
        s = next[0];
        v = next[1];
        // Shrinks the offset by 40% a tick and zeroes it below 0.001 so it ends.
        ease = Math.abs(ease) < 0.001 ? 0.0 : ease * 0.6;
        // Capped at the line length so the eased position never goes past the lower hook.
        placeAt(Math.min(s + ease, length()));
    }

    private void serverTick(ServerLevel level) {
        Entity rider = getFirstPassenger();
        if (rider == null) {
            // With no rider the trolley has no purpose on the server and is removed.
            discard();
            return;
        }
        // The rider builds up no fall distance while hanging on the line.
        rider.resetFallDistance();

        // Once arrived the trolley stays at end() with no further line checks or steps until
        // set-down.
        if (arrived) {
            if (++arrivedTicks >= SET_DOWN_TICKS) setDown(rider);
            return;
        }

        // Drop the rider when the line is no longer strung.
        if (tickCount % CHECK_LINE_TICKS == 0 && !ZipLines.stillStrung(level, upperAnchor(), lowerAnchor())) {
            if (rider instanceof Player player) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.line_gone"));
            }
            ejectPassengers();
            discard();
            return;
        }

        // A held trolley resumes only once it could move forward without
        // hitting anything; a change in braking starts a new plan.
        boolean brakeNow = testBrake >= 0
            ? testBrake == 1
            : rider instanceof ServerPlayer player && player.getLastClientInput().backward();
        if (held) {
            ZipTier tier = tier();
            // Steps from rest without braking, the most it could move, to test if the way ahead is
            // clear.
            double[] probe = ZipPhysics.step(s, 0.0, end(), slope(), tier.friction(), tier.topSpeed(), false);
            // It stays held if the step could not move it forward or something blocks the new
            // point.
            if (probe[0] <= s || blocker(level, probe[0]) != null) return;
            // Resumes from rest, and the rider is told again about the next obstruction.
            publish(s, 0.0, brakeNow, false);
            told = false;
        } else if (brakeNow != braking) {
            // Republished so that clients brake from the same point and speed.
            publish(s, v, brakeNow, false);
        }

        double[] next = stepPlan();
        // Collision is only checked when moving forward; standing still or moving back never
        // blocks.
        if (next[0] > s) {
            // Something is in the way: hold here and tell the rider once.
            BlockPos blocker = blocker(level, next[0]);
            if (blocker != null) {
                // Publishing the hold resets the speed to zero, so the trolley restarts from rest
                // later.
                publish(s, 0.0, brakeNow, true);
                if (!told && rider instanceof Player player) {
                    player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.stopped",
                        level.getBlockState(blocker).getBlock().getName()));
                    told = true;
                }
                return;
            }
        }

        s = next[0];
        v = next[1];
        placeAt(s);

        // The tolerance covers float rounding of s on the way to end().
        if (s >= end() - 1e-9) {
            arrived = true;
            // A held plan at the end, so clients stop there too.
            publish(end(), 0.0, false, true);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.8F, 1.1F);
            if (rider instanceof Player player) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.arrived"));
            }
        } else if (tickCount % 10 == 0 && rider instanceof Player player) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.riding",
                String.format(Locale.ROOT, "%.1f", v),
                (int) Math.ceil(end() - s)));
        }
    }

    /** The block in the way of the rider or the trolley at {@code at}, if any. */
    private @Nullable BlockPos blocker(ServerLevel level, double at) {
        Vec3 point = pointAt(at);
        BlockPos blocked = ZipLines.collides(level, ZipLines.riderBox(point));
        // The rider box is tested first, so its block is reported when both collide.
        return blocked != null ? blocked : ZipLines.collides(level, ZipLines.trolleyBox(point));
    }

    private void setDown(Entity rider) {
        // Fall distance is reset after dismount too, so the drop to the safe spot causes no
        // damage.
        rider.stopRiding();
        rider.resetFallDistance();
        discard();
    }

    /** Test-only: -1 follows live input, 1 holds the brake, 0 releases it. */
    public void brakeForTest(int brake) {
        testBrake = brake;
    }

    /** The rider hangs 2.2 blocks below the trolley. */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        // The 2.2 offset matches the dismount target in getDismountLocationForPassenger.
        move.accept(passenger, getX(), getY() - 2.2, getZ());
    }

    /** Only one rider. */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().isEmpty();
    }

    /** The rider hangs below the trolley rather than sitting. */
    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        positionRider(passenger);
        if (!level().isClientSide() && passenger instanceof Player player) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip.aboard"));
        }
    }

    /**
     * The rider is let off where they hang. Once arrived, up to three blocks
     * below that are searched for a safe spot no higher than the rider's feet.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Before arrival the rider drops where they hang with no safe spot search.
        Vec3 target = position().subtract(0, 2.2, 0);
        if (arrived) {
            for (int down = 0; down <= 3; down++) {
                // The 0.01 raise keeps a target on a block edge in the block above it.
                BlockPos at = BlockPos.containing(target.x, target.y + 0.01, target.z).below(down);
                Vec3 spot = DismountHelper.findSafeDismountLocation(passenger.getType(), level(), at, true);
                // A spot above the rider's feet plus 0.5 is rejected so the rider is never lifted.
                if (spot != null && spot.y <= target.y + 0.5
                    && DismountHelper.canDismountTo(level(), spot, passenger, passenger.getPose())) {
                    return spot;
                }
            }
        }
        return target;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE_ENTITY;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.0;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /** Rendered up to 128 blocks away, so long lines stay visible. */
    @Override
    public boolean shouldRender(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz < 128.0 * 128.0;
    }

    /**
     * Linear interpolation that ignores server positions close to where the
     * trolley already is, since the client steps the same plan itself; only
     * larger jumps are interpolated.
     */
    private final class Smoothing implements InterpolationHandler {

        private final InterpolationHandler smooth =
            LinearInterpolationHandler.create(ZipTrolley.this, 3);

        @Override
        public @Nullable PositionAndRotation target() {
            return smooth.target();
        }

        @Override
        public boolean interpolateTo(
            @Nullable PositionPath position, float yRot, float xRot, boolean hasRotation) {
            if (position != null
                && position.endPosition().distanceTo(ZipTrolley.this.position()) < 4.0 + Math.abs(v)) {
                // Returns true as if the update were accepted, but no interpolation starts.
                return true;
            }
            return smooth.interpolateTo(position, yRot, xRot, hasRotation);
        }

        @Override
        public void interpolate() {
            smooth.interpolate();
        }

        @Override
        public void applyPredictedMovement(Vec3 delta) {
            smooth.applyPredictedMovement(delta);
        }

        @Override
        public boolean hasActiveInterpolation() {
            return smooth.hasActiveInterpolation();
        }

        @Override
        public void cancel() {
            smooth.cancel();
        }
    }

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        return new Smoothing();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        Vec3 origin = origin();
        Vec3 dir = dir();
        output.putDouble("ox", origin.x);
        output.putDouble("oy", origin.y);
        output.putDouble("oz", origin.z);
        output.putDouble("dx", dir.x);
        output.putDouble("dy", dir.y);
        output.putDouble("dz", dir.z);
        output.putDouble("length", length());
        output.putInt("tier", tier().tier().number());
        output.putDouble("s", s);
        output.putDouble("v", v);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Missing origin fields fall back to the current entity position.
        setOrigin(new Vec3(
            input.getDoubleOr("ox", getX()),
            input.getDoubleOr("oy", getY()),
            input.getDoubleOr("oz", getZ())));
        entityData.set(DATA_DIR, new Vector3f(
            (float) input.getDoubleOr("dx", 1.0),
            (float) input.getDoubleOr("dy", 0.0),
            (float) input.getDoubleOr("dz", 0.0)));
        entityData.set(DATA_LENGTH, (float) input.getDoubleOr("length", 0.0));
        entityData.set(DATA_TIER, input.getIntOr("tier", 1));
        // Loaded plans never resume braking or held, so a saved held trolley is tested again on
        // its next step.
        publish(input.getDoubleOr("s", 1.5), input.getDoubleOr("v", 0.0), false, false);
        // Cleared so the first tick after loading follows no teleport; placeAt sets it again.
        placed = null;
    }
}
