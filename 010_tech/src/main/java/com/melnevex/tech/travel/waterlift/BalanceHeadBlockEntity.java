/*
 * Runs a two-car counterweight lift from one block entity. hang spawns the cars into the shafts
 * beside the head, send starts a trip, and serverTick moves a saved phase through IDLE, FILLING,
 * RUNNING and DRAINING, deriving the shown status as it goes. Cars are kept by UUID and found
 * again through carA and carB, so the references survive reloads, and aTop tells which car is at
 * the top; it flips on each arrival. Every TRACE_TICKS ticks the pipes are traced for pump
 * sources, and that verdict gates both acceptWater and the idle status. A ContainerData built from
 * lambdas feeds the same live values to the menu.
 */
package com.melnevex.tech.travel.waterlift;

import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.steam.FluidPipes;
import com.melnevex.tech.steam.SteamTank;
import com.melnevex.tech.steam.WaterPumpBlockEntity;
import com.melnevex.tech.travel.lift.LiftHead;
import com.melnevex.tech.travel.lift.LiftKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

/**
 * The head of a balance water lift: two cars on one rope through it, car A in the shaft to its
 * left and car B to its right. A trip fills the top car from the head's tank until it outweighs
 * the bottom one by {@link BalancePhysics#MARGIN_KG}, lets the pair run, then drains the car that
 * came down. The head takes water only while its pipes carry natural head (every source holds its
 * water at or above the head), and books every joule in its {@link BalanceLedger}.
 */
public final class BalanceHeadBlockEntity extends BlockEntity implements LiftHead, MenuProvider {

    /** Head tank, mB (one mB is one litre). */
    public static final int TANK_MB = 4_000;
    /** Ticks between traces of the pipes. */
    private static final int TRACE_TICKS = 20;

    public enum Status {
        NO_CARS, READY, NEEDS_WATER, TOO_HEAVY, FILLING, RUNNING, DRAINING, BLOCKED, STALLED;

        /**
         * Lower-cased name, used as the suffix of the status translation key and in describe;
         * NEEDS_WATER gives "needs_water".
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The trip state that is saved; Status is worked out again from it each tick and is never
     * written to disk.
     */
    private enum Phase { IDLE, FILLING, RUNNING, DRAINING }

    /**
     * The filter admits only water, so acceptWater and piped fills cannot load any other fluid.
     */
    private final SteamTank tank = new SteamTank(TANK_MB,
            fluid -> fluid.isSame(Fluids.WATER), true, false, this::setChanged);
    private final BalanceLedger ledger = new BalanceLedger();

    /**
     * The car UUIDs are what persist; a and b below only cache the entities, and find resolves
     * them again whenever a cached car is null or removed.
     */
    private @Nullable UUID idA;
    private @Nullable UUID idB;
    private @Nullable BalanceCar a;
    private @Nullable BalanceCar b;
    /** Whether car A is the one at the top. */
    private boolean aTop = true;
    /** Length of the run, m, and the Y of a car at the top. */
    private double run;
    private double topY;
    /**
     * Distance the top car has fallen in the current trip, in metres. It is zero outside RUNNING
     * and is reset on arrival.
     */
    private double gone;
    private double speed;
    /**
     * Litres the top car must hold for this trip, fixed when send is called.
     */
    private double needed;
    private Phase phase = Phase.IDLE;
    private Status status = Status.NO_CARS;
    /**
     * Starts as not natural, so acceptWater refuses water until the first trace has run.
     */
    private NaturalHead.Verdict verdict = new NaturalHead.Verdict(false, null, 0);
    /**
     * Starting at minus TRACE_TICKS makes the first tick trace at once: at game time 0, 0 minus
     * -20 is 20, which reaches the interval.
     */
    private long traced = -TRACE_TICKS;

    public BalanceHeadBlockEntity(BlockPos pos, BlockState state) {
        super(BalanceContent.HEAD_ENTITY.get(), pos, state);
    }

    // ---------------------------------------------------------------- reading

    public BalanceTier tier() {
        // Falls back to the T2 tier when the state's block is not a BalanceHeadBlock.
        return getBlockState().getBlock() instanceof BalanceHeadBlock block
                ? BalanceTier.of(block.tier()) : BalanceTier.of(com.melnevex.core.tier.Tier.T2);
    }

    public @Nullable BalanceCar carA() {
        a = find(a, idA);
        return a;
    }

    public @Nullable BalanceCar carB() {
        b = find(b, idB);
        return b;
    }

    /**
     * Keeps a live cached car. Otherwise it looks the UUID up, which works only on a server level,
     * so on the client or with no id the result is null.
     */
    private @Nullable BalanceCar find(@Nullable BalanceCar known, @Nullable UUID id) {
        if (known != null && !known.isRemoved()) return known;
        if (id != null && level instanceof ServerLevel server && server.getEntity(id) instanceof BalanceCar car) return car;
        return null;
    }

    private @Nullable BalanceCar top() {
        return aTop ? carA() : carB();
    }

    private @Nullable BalanceCar bottom() {
        return aTop ? carB() : carA();
    }

    public SteamTank tank() {
        return tank;
    }

    public BalanceLedger ledger() {
        return ledger;
    }

    public Status status() {
        return status;
    }

    /** The last trace of the head's pipes. */
    public NaturalHead.Verdict verdict() {
        return verdict;
    }

    /** The height water must stand at to count as natural head: the head's own. */
    public int needY() {
        return worldPosition.getY();
    }

    /**
     * The same tank serves every side; the side is ignored.
     */
    public ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
        return tank;
    }

    /** Water offered by a pump down the pipes; only natural head is taken. */
    public int acceptWater(ServerLevel level, int mb) {
        // Returns the mB actually taken. It is 0 unless the last trace found natural head,
        // whatever the pump offers.
        return verdict.natural() ? tank.fill(Fluids.WATER, mb) : 0;
    }

    public String describe() {
        return String.format(Locale.ROOT, "%s, run %.2f m, gone %.2f m at %.2f m/s, head %d mB, need %.1f L, %s",
                status.key(), run, gone, speed, tank.amount(), needed, verdict);
    }

    // ---------------------------------------------------------------- hanging and sending

    private Direction facing() {
        return getBlockState().getValue(BalanceHeadBlock.FACING);
    }

    /** The shaft beside the head a car hangs in: A to the left of the facing, B to the right. */
    private BlockPos shaft(boolean carA) {
        // For a head facing north, counter-clockwise gives west for car A and clockwise gives east
        // for car B.
        return worldPosition.relative(carA ? facing().getCounterClockWise() : facing().getClockWise());
    }

    @Override
    public @Nullable Component hang(ServerLevel level, LiftKind kind) {
        if (kind != LiftKind.BALANCE) return Component.translatable("message.melnevex_tech.balance.wrong_car");
        boolean forA = carA() == null;
        if (!forA && carB() != null) return Component.translatable("message.melnevex_tech.balance.full");
        // A car at the top hangs its own height below the head; for a head at Y 64 and a car 2
        // high, topY is 62.
        topY = worldPosition.getY() - kind.height();
        BlockPos column = shaft(forA);
        // The shaft's floor: the first solid block under the top, within the tier's rope.
        int from = (int) Math.floor(topY) - 1;
        double floor = Double.NaN;
        // The scan is inclusive, covering rope plus one blocks; with topY 62 it runs from Y 61
        // down to 61 minus rope.
        for (int y = from; y >= from - tier().rope(); y--) {
            BlockPos at = new BlockPos(column.getX(), y, column.getZ());
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
                // The floor is the top face of the first colliding block, one above its Y.
                floor = y + 1.0;
                break;
            }
        }
        // NaN means nothing solid was found. A run under 1 m is refused as well.
        if (Double.isNaN(floor) || topY - floor < 1.0) {
            return Component.translatable("message.melnevex_tech.balance.no_shaft");
        }
        // Each hang overwrites run and topY with this shaft's values, so after two hangs the
        // second shaft's figures are the ones used.
        run = topY - floor;
        BalanceCar car = BalanceContent.BALANCE_CAR.get().create(level, EntitySpawnReason.TRIGGERED);
        if (car == null) return Component.translatable("message.melnevex_tech.balance.no_shaft");
        car.hangFrom(worldPosition, kind);
        car.setTank(tier().tankL());
        // A new car starts at the top only if its side is the current top side. With aTop true,
        // car A goes to topY and car B to topY minus run.
        boolean atTop = forA == aTop;
        car.setPos(column.getX() + 0.5, atTop ? topY : topY - run, column.getZ() + 0.5);
        level.addFreshEntity(car);
        if (forA) {
            a = car;
            idA = car.getUUID();
        } else {
            b = car;
            idB = car.getUUID();
        }
        setChanged();
        return null;
    }

    /** Start a trip: fill the top car, then let the pair run. False when the lift cannot go now. */
    public boolean send() {
        // READY comes from the last IDLE tick, so send fails during a trip and whenever the idle
        // check found the lift too heavy or short of water.
        if (phase != Phase.IDLE || status != Status.READY) return false;
        BalanceCar top = top();
        BalanceCar bottom = bottom();
        if (top == null || bottom == null) return false;
        // The water is worked out from the top car's dry mass against the bottom car's full side
        // mass.
        needed = BalancePhysics.waterNeeded(top.dryKg(), bottom.sideKg());
        ledger.startTrip();
        phase = Phase.FILLING;
        status = Status.FILLING;
        setChanged();
        return true;
    }

    /** Send, and say what happened. */
    public Component sendMessage() {
        // On refusal it reports the current status key, for example "status.too_heavy".
        return send() ? Component.translatable("message.melnevex_tech.balance.sent")
                : Component.translatable("message.melnevex_tech.balance.status." + status.key());
    }

    // ---------------------------------------------------------------- running

    private void trace(ServerLevel level) {
        // Only loaded pump block entities count, and a pump reporting Integer.MIN_VALUE for its
        // water level is skipped.
        List<NaturalHead.Source> sources = new ArrayList<>();
        for (FluidPipes.Plug plug : FluidPipes.around(level, worldPosition)) {
            if (level.isLoaded(plug.pos()) && level.getBlockEntity(plug.pos()) instanceof WaterPumpBlockEntity pump) {
                int y = pump.waterY();
                if (y != Integer.MIN_VALUE) sources.add(new NaturalHead.Source(NaturalHead.Kind.PUMP, plug.pos(), y));
            }
        }
        verdict = NaturalHead.judge(needY(), sources);
    }

    public void serverTick(ServerLevel level) {
        // Throttles tracing to once every TRACE_TICKS game ticks.
        if (level.getGameTime() - traced >= TRACE_TICKS) {
            traced = level.getGameTime();
            trace(level);
        }
        BalanceCar top = top();
        BalanceCar bottom = bottom();
        // Losing either car drops any trip straight to IDLE, and the head is not marked changed.
        if (top == null || bottom == null) {
            phase = Phase.IDLE;
            status = Status.NO_CARS;
            return;
        }
        // The tier's fill rate spread over 20 ticks; 400 per second gives 20 per tick. Draining
        // uses the same rate.
        double perTick = tier().fillMbps() / 20.0;
        // IDLE only updates the unsaved status, so only the other phases (including the step from
        // DRAINING into IDLE) mark the head changed.
        Phase was = phase;
        switch (phase) {
            case IDLE -> {
                // TOO_HEAVY wins first. NEEDS_WATER needs both a shortfall and no natural head.
                // Example: need 300, tank 100 and 50 already in the car give 150, which is short,
                // so the status is NEEDS_WATER unless the pipes carry natural head.
                double need = BalancePhysics.waterNeeded(top.dryKg(), bottom.sideKg());
                status = need > top.tankL() ? Status.TOO_HEAVY
                        : tank.amount() + top.water() < need && !verdict.natural() ? Status.NEEDS_WATER
                        : Status.READY;
            }
            case FILLING -> {
                double want = needed - top.water();
                // Each tick moves the smallest of the rate, the water still wanted and the tank's
                // stock.
                double n = Math.min(perTick, Math.min(want, tank.amount()));
                if (n > 0) {
                    // The tank gives whole mB, rounded up, while the car gains the exact amount: n
                    // of 12.5 takes 13 mB from the tank.
                    tank.take((int) Math.ceil(n));
                    top.setWater(top.water() + n);
                }
                // The 1e-9 slack keeps floating-point rounding from leaving the fill just short.
                if (top.water() >= needed - 1e-9) {
                    phase = Phase.RUNNING;
                    status = Status.RUNNING;
                    gone = 0;
                    speed = 0;
                } else {
                    // With an empty tank the phase stays FILLING and only the status changes, so
                    // filling resumes once water arrives.
                    status = n > 0 ? Status.FILLING : Status.NEEDS_WATER;
                }
            }
            case RUNNING -> {
                double falling = top.sideKg();
                double rising = bottom.sideKg();
                BalancePhysics.Move move = BalancePhysics.step(speed, gone, run, falling, rising, tier().speed());
                // A stalled step returns early: the phase stays RUNNING, nothing is booked,
                // setChanged is skipped, and the step is tried again next tick.
                if (move.stalled()) {
                    status = Status.STALLED;
                    return;
                }
                // The falling side is split into its water and its dry remainder for the ledger.
                ledger.add(move, top.water(), falling - top.water(), rising);
                gone += move.distance();
                speed = move.speed();
                if (move.arrived()) {
                    // On arrival both cars snap to the exact ends. aTop then flips, which makes
                    // the car that came down the bottom one for DRAINING.
                    top.moveTo(topY - run, 0.0);
                    bottom.moveTo(topY, 0.0);
                    ledger.endTrip();
                    aTop = !aTop;
                    gone = 0;
                    speed = 0;
                    phase = Phase.DRAINING;
                    status = Status.DRAINING;
                } else {
                    // The cars move by the same distance in opposite directions, so their Y values
                    // always add up to twice topY minus run.
                    top.moveTo(topY - gone, speed);
                    bottom.moveTo(topY - run + gone, -speed);
                    status = Status.RUNNING;
                }
            }
            case DRAINING -> {
                // The car that came down is now the bottom one; its water runs away.
                bottom.setWater(Math.max(0.0, bottom.water() - perTick));
                if (bottom.water() <= 0.0) {
                    // READY is set straight away; the next IDLE tick recomputes it from weights
                    // and water.
                    phase = Phase.IDLE;
                    status = Status.READY;
                } else {
                    status = Status.DRAINING;
                }
            }
        }
        if (was != Phase.IDLE) setChanged();
    }

    // ---------------------------------------------------------------- screen

    private int offset10() {
        BalanceCar carA = carA();
        // Car A's depth below the top in tenths of a metre; 3.45 m rounds to 35.
        return carA == null ? 0 : (int) Math.round((topY - carA.getY()) * 10);
    }

    /** Indices follow {@link BalanceMenu}'s constants, STATUS (0) through LEN_B10 (29). */
    private final ContainerData data = new MachineData()
            .add(() -> status.ordinal())
            .add(() -> tier().tier().number())
            .flag(() -> carA() != null)
            .flag(() -> carB() != null)
            .add(this::offset10)
            .add(this::run10)
            .add(() -> (int) Math.round(speed * 100))
            .flag(() -> aTop)
            .add(() -> water(carA()))
            .add(() -> water(carB()))
            .add(() -> sideKg(carA()))
            .add(() -> sideKg(carB()))
            .add(() -> tank.amount())
            .add(() -> tank.capacity())
            .add(() -> (int) Math.ceil(needed))
            .flag(() -> verdict.natural())
            .add(this::lowY)
            .add(this::lowKind)
            .add(() -> verdict.sources())
            .add(() -> (int) (ledger.waterJ() / 100))
            .add(() -> (int) (ledger.raisedJ() / 100))
            .add(() -> (int) (ledger.frictionJ() / 100))
            .add(() -> (int) (ledger.brakeJ() / 100))
            .add(() -> (int) (ledger.totalWaterJ() / 1000))
            .add(() -> (int) (ledger.totalRaisedJ() / 1000))
            .add(() -> ledger.trips())
            .add(() -> (carA() != null ? 1 : 0) | (carB() != null ? 2 : 0)
                    | (verdict.sources() > 0 ? 4 : 0) | (verdict.natural() ? 8 : 0)
                    | (tank.amount() > 0 ? 16 : 0) | (ledger.trips() > 0 ? 32 : 0))
            .add(this::needY)
            .add(this::run10)
            .add(this::run10);

    /**
     * Run in tenths of a metre; 12.34 m gives 123.
     */
    private int run10() {
        return (int) Math.round(run * 10);
    }

    /**
     * 0 when the verdict has no lowest source.
     */
    private int lowY() {
        NaturalHead.Source low = verdict.low();
        return low == null ? 0 : low.waterY();
    }

    /**
     * -1 when the verdict has no lowest source; otherwise the ordinal of the source kind.
     */
    private int lowKind() {
        NaturalHead.Source low = verdict.low();
        return low == null ? -1 : low.kind().ordinal();
    }

    /**
     * Car water in whole litres, rounded; 0 for a missing car.
     */
    private static int water(@Nullable BalanceCar car) {
        return car == null ? 0 : (int) Math.round(car.water());
    }

    private static int sideKg(@Nullable BalanceCar car) {
        return car == null ? 0 : (int) Math.round(car.sideKg());
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu gets the live data and the tier number, reading values through the indices of
        // data.
        return new BalanceMenu(id, data, ContainerLevelAccess.create(inv.player.level(), worldPosition),
                tier().tier().number());
    }

    // ---------------------------------------------------------------- saving

    @Override
    protected void saveAdditional(ValueOutput out) {
        // Car ids are written only when set. The phase is saved by name, while status, verdict and
        // traced are not saved and are rebuilt by later ticks.
        super.saveAdditional(out);
        if (idA != null) out.putString("car_a", idA.toString());
        if (idB != null) out.putString("car_b", idB.toString());
        out.putBoolean("a_top", aTop);
        out.putDouble("run", run);
        out.putDouble("top_y", topY);
        out.putDouble("gone", gone);
        out.putDouble("speed", speed);
        out.putDouble("needed", needed);
        out.putString("phase", phase.name());
        tank.save(out, "head");
        ledger.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Missing keys leave the car id null.
        idA = in.getString("car_a").map(UUID::fromString).orElse(null);
        idB = in.getString("car_b").map(UUID::fromString).orElse(null);
        // Cached entities are dropped so that find resolves them again by UUID.
        a = null;
        b = null;
        aTop = in.getBooleanOr("a_top", true);
        run = in.getDoubleOr("run", 0);
        topY = in.getDoubleOr("top_y", 0);
        gone = in.getDoubleOr("gone", 0);
        speed = in.getDoubleOr("speed", 0);
        needed = in.getDoubleOr("needed", 0);
        Optional<String> saved = in.getString("phase");
        // Unknown or missing phase names fall back to IDLE instead of throwing, as Phase.valueOf
        // would.
        phase = saved.flatMap(name -> {
            for (Phase p : Phase.values()) if (p.name().equals(name)) return Optional.of(p);
            return Optional.empty();
        }).orElse(Phase.IDLE);
        tank.load(in, "head");
        ledger.load(in);
    }

    /** Let both cars go with the head: they are removed, riders set down. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        for (BalanceCar car : new BalanceCar[] {carA(), carB()}) {
            if (car != null) {
                car.ejectPassengers();
                car.discard();
            }
        }
    }
}
