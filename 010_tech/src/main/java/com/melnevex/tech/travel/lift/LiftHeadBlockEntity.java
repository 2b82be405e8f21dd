package com.melnevex.tech.travel.lift;

import com.melnevex.tech.travel.bell.BellContent;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The lift pulley: one car hangs from it on a rope, a counterweight beside it pulls the other way.
 * While the brake beside it is released the heavier side runs: the car sinks until it rests on
 * the ground below, or rises back to the hands under the pulley. A crank beside it winds the car
 * up by hand while the brake holds.
 */
public class LiftHeadBlockEntity extends BlockEntity implements LiftHead {

    /** Top speed on the rope, m/s. */
    public static final double TOP_SPEED = 2.0;
    /** How far one turn of the crank winds the car up, m. */
    public static final double CRANK_M = 0.5;

    /**
     * carId is what is saved; car only caches the entity found by that id on the server.
     */
    private @Nullable UUID carId;
    private @Nullable LiftCar car;
    private double speed;

    public LiftHeadBlockEntity(BlockPos pos, BlockState state) {
        super(LiftContent.HEAD_ENTITY.get(), pos, state);
    }

    /** The car hanging here, or null. On the server it is looked up by id once its chunk is in. */
    public @Nullable LiftCar car() {
        // A removed car is dropped from the cache and looked up again by id.
        if (car != null && car.isRemoved()) car = null;
        if (car == null && carId != null && level instanceof ServerLevel server
                && server.getEntity(carId) instanceof LiftCar found) {
            car = found;
        }
        return car;
    }

    /** Whether a car is in hand at this pulley (hung here and still on its rope). */
    public boolean hands() {
        return car() != null;
    }

    /** The Y the car's feet hang at, right under the pulley. */
    public double handsY(LiftKind kind) {
        // A pulley at Y 64 and a kind 2.5 high put the car's feet at 61.5, with its top just under
        // the pulley.
        return worldPosition.getY() - kind.height();
    }

    @Override
    public @Nullable Component hang(ServerLevel level, LiftKind kind) {
        if (car() != null) return Component.translatable("message.melnevex_tech.lift.already_hung");
        double y = handsY(kind);
        // Every block the car would fill must have no collision. For a height of 2.5 that is the
        // three blocks below.
        for (int dy = 1; dy <= Math.ceil(kind.height()); dy++) {
            BlockPos below = worldPosition.below(dy);
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                return Component.translatable("message.melnevex_tech.lift.no_room");
            }
        }
        LiftCar hung = switch (kind) {
            case BELL -> BellContent.DIVING_BELL.get().create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
            case BALANCE -> com.melnevex.tech.travel.waterlift.BalanceContent.BALANCE_CAR.get()
                    .create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        };
        // If the entity cannot be created, the hang is refused as no room.
        if (hung == null) return Component.translatable("message.melnevex_tech.lift.no_room");
        hung.hangFrom(worldPosition, kind);
        // Centred under the pulley on X and Z.
        hung.setPos(worldPosition.getX() + 0.5, y, worldPosition.getZ() + 0.5);
        level.addFreshEntity(hung);
        car = hung;
        carId = hung.getUUID();
        // A new car starts at rest.
        speed = 0;
        setChanged();
        return null;
    }

    /** Counterweight beside the pulley, kg; 0 with none. */
    public double counterKg(ServerLevel level) {
        double kg = 0;
        // Only the four horizontal neighbours count, and several boxes add up.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (level.getBlockEntity(worldPosition.relative(d)) instanceof CounterweightBlockEntity weight) {
                kg += weight.kg();
            }
        }
        return kg;
    }

    /** Whether a brake beside the pulley is released. */
    public boolean released(ServerLevel level) {
        // The first brake in Direction order decides. With no brake, the rope holds.
        for (Direction d : Direction.values()) {
            BlockState state = level.getBlockState(worldPosition.relative(d));
            if (state.getBlock() instanceof LiftContent.Brake) return state.getValue(LiftContent.Brake.RELEASED);
        }
        return false;
    }

    /** One turn of a crank: the held car comes {@link #CRANK_M} up, no higher than the hands. */
    public boolean crank(ServerLevel level) {
        LiftCar hung = car();
        if (hung == null || released(level)) return false;
        // Capped at the hands: a car 0.2 below them rises 0.2, not 0.5.
        double y = Math.min(handsY(hung.kind()), hung.getY() + CRANK_M);
        // Already at the hands, the turn does nothing and reports failure.
        if (y <= hung.getY()) return false;
        hung.moveTo(y, 0.0);
        return true;
    }

    /** The Y the car would rest at going down: on the first solid block under it. */
    private double groundY(ServerLevel level, LiftCar hung) {
        // The tiny offset makes the scan start in the block under the feet when they sit exactly
        // on a block top.
        BlockPos at = BlockPos.containing(hung.getX(), hung.getY() - 1e-6, hung.getZ());
        // At most 512 blocks are scanned, and never below the world bottom. With no solid block
        // found, the car rests at the minimum Y.
        for (int i = 0; i < 512 && at.getY() > level.getMinY(); i++, at = at.below()) {
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) return at.getY() + 1.0;
        }
        return level.getMinY();
    }

    /** One server tick: when released, the heavier side runs until the car rests. */
    public void serverTick(ServerLevel level) {
        LiftCar hung = car();
        if (hung == null) return;
        // A held brake stops the rope dead; no speed is kept.
        if (!released(level)) {
            speed = 0;
            return;
        }
        // Positive means the car side is heavier and sinks; negative means the counterweight wins
        // and the car rises.
        double a = LiftPhysics.accel(hung.sideKg(), counterKg(level));
        double y = hung.getY();
        if (a > 0) {
            double floor = groundY(level, hung);
            // Already resting on the ground, so stop.
            if (y - floor <= 1e-9) {
                speed = 0;
                return;
            }
            // Only downward speed carries over, so a car that was rising starts down from rest.
            // next holds the distance moved and the new speed.
            double[] next = LiftTrip.step(0, Math.max(0, speed), TOP_SPEED, a, y - floor);
            speed = next[1];
            hung.moveTo(y - next[0], speed);
        } else if (a < 0) {
            double top = handsY(hung.kind());
            // Already back at the hands, so stop.
            if (top - y <= 1e-9) {
                speed = 0;
                return;
            }
            double[] next = LiftTrip.step(0, Math.max(0, -speed), TOP_SPEED, -a, top - y);
            // Rising speed is stored negative, matching the down-positive speed that
            // LiftCar.moveTo takes.
            speed = -next[1];
            hung.moveTo(y + next[0], speed);
        } else {
            // Balanced sides stand still.
            speed = 0;
        }
    }

    /** Let the car go: it is removed with the pulley, its riders set down. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        LiftCar hung = car();
        if (hung != null) {
            // Riders are set down before the car is removed.
            hung.ejectPassengers();
            hung.discard();
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        if (carId != null) out.putString("car", carId.toString());
        out.putDouble("speed", speed);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        Optional<String> id = in.getString("car");
        // No saved id means no car hangs. The cached car is cleared so it is looked up again from
        // the id.
        carId = id.map(UUID::fromString).orElse(null);
        car = null;
        speed = in.getDoubleOr("speed", 0.0);
    }

}
