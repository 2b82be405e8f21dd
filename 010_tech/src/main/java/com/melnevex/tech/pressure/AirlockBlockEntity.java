package com.melnevex.tech.pressure;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.OpSpec;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * An airlock hull between the sea and a dry interior. It floods through the sea
 * hatch and drains back to dry through the inner one; the air displaced by
 * flooding is kept in a receiver and pumped back, for power, when it drains.
 */
public final class AirlockBlockEntity extends HullControllerBlockEntity {
    public static final int MAX_BLOCKS = 16;

    /** Pump power in watts; each tick draws a twentieth of it. */
    public static final double PUMP_W = 400.0;

    public static final double PUMP_EFFICIENCY = 0.6;

    /** Ticks with both hatches shut before flooding or draining starts. */
    public static final int FLOOD_TICKS = 20;

    public enum Phase {
        DRY, FLOODING, FLOODED, DRAINING
    }

    private Phase phase = Phase.DRY;

    /** whether the phase has been guessed from the water inside yet, so it only ever runs once. */
    private boolean phaseKnown;

    private @Nullable BlockPos seaHatch;
    private @Nullable BlockPos innerHatch;
    private @Nullable BlockPos seaBeyond;
    /** the block just beyond the inner hatch, where the inner pressure is read. */
    private @Nullable BlockPos innerBeyond;

    private double receiverL;
    private double progressJ;
    private int floodWait;
    private boolean powered;
    private long cycles;

    /** cached from the barometer, because asking is not free and this ticks fast. */
    private double innerCache = Double.NaN;

    private long innerUntil;

    public AirlockBlockEntity(BlockPos pos, BlockState state) {
        super(PressureContent.AIRLOCK_ENTITY.get(), pos, state, 2_000_000L);
    }

    @Override
    public HullControllerBlock.Kind kind() {
        return HullControllerBlock.Kind.AIRLOCK;
    }

    @Override
    protected int maxBlocks() {
        return MAX_BLOCKS;
    }

    @Override
    protected boolean hatchesAsWalls() {
        // hatches count as walls of the space
        return true;
    }

    public Phase phase() {
        return phase;
    }

    public double receiverLitres() {
        return receiverL;
    }

    public long cycles() {
        return cycles;
    }

    public @Nullable BlockPos seaHatch() {
        return seaHatch;
    }

    public @Nullable BlockPos innerHatch() {
        return innerHatch;
    }

    /** Pressure beyond the inner hatch, read at most once a second. */
    public double innerAtm() {
        if (level == null || innerBeyond == null) {
            return 1.0;
        }
        long now = level.getGameTime();
        // Re-reads when the cache is empty, expired, or when the game time has jumped backwards
        // past the window, so a stale expiry cannot pin an old value.
        if (Double.isNaN(innerCache) || now >= innerUntil || now < innerUntil - 20) {
            Reading r = Environment.read(level, innerBeyond);
            // judged against open air only: anything other than air reads as
            // one atmosphere.
            innerCache = r.medium() == Reading.Medium.AIR ? r.pressureAtm() : 1.0;
            innerUntil = now + 20;
        }
        return innerCache;
    }

    @Override
    public double insideAtm() {
        // While flooding or flooded the space is open to the sea pressure; otherwise it holds the
        // inner pressure.
        return (phase == Phase.FLOODED || phase == Phase.FLOODING) ? outsideAtm() : innerAtm();
    }

    @Override
    protected double pressureDifference() {
        // dry or draining: the sea presses against the inner air. flooding or
        // flooded: inside matches outside.
        return (phase == Phase.DRY || phase == Phase.DRAINING)
                ? Math.abs(outsideAtm() - innerAtm()) : 0.0;
    }

    @Override
    protected double extra(int i) {
        return switch (i) {
            case 0 ->
                phase.ordinal();
            // Values are capped at 32000 so they fit the menu's sync field.
            case 1 ->
                Math.min(32_000.0, receiverL);
            case 2 ->
                water().size();
            case 3 ->
                Math.min(32_000L, cycles);
            default ->
                0.0;
        };
    }

    @Override
    protected void scanned() {
        innerCache = Double.NaN;
        // Hatches are rediscovered on every scan, and any half-paid drain work is dropped with
        // them.
        innerBeyond = seaBeyond = innerHatch = seaHatch = null;
        progressJ = 0.0;
        if (level == null || space == null || !space.sealed()) {
            return;
        }
        // a hatch fronts the sea when there is water on its far side, and the
        // inside otherwise.
        int seas = 0;
        int inners = 0;
        for (long w : space.walls()) {
            BlockPos h = BlockPos.of(w);
            if (!(level.getBlockState(h).getBlock() instanceof HatchBlock)) {
                continue;
            }
            // Each hatch is classified by the first face that touches the space; its far side
            // decides sea or inner.
            for (Direction d : Direction.values()) {
                BlockPos in = h.relative(d);
                if (!space.contains(in)) {
                    continue;
                }
                BlockPos beyond = h.relative(d.getOpposite());
                if (level.getFluidState(beyond).is(FluidTags.WATER)) {
                    seas++;
                    seaHatch = h;
                    seaBeyond = beyond;
                } else {
                    inners++;
                    innerHatch = h;
                    innerBeyond = beyond;
                }
                break;
            }
        }
        // only exactly one hatch of each kind is usable; otherwise use neither.
        if (seas != 1 || inners != 1) {
            innerBeyond = seaBeyond = innerHatch = seaHatch = null;
        }
        // on the first scan, guess the phase from how much of the space holds water.
        if (!phaseKnown) {
            // More than half the volume holding water counts as flooded, e.g. 9 water blocks in
            // 16.
            phase = water().size() * 2 > space.volume() ? Phase.FLOODED : Phase.DRY;
            phaseKnown = true;
        }
    }

    /** Why the hatch at pos is held shut in this phase, or null when it is free. */
    public @Nullable Component holdsShut(BlockPos pos) {
        // The sea hatch may open only when flooded and the inner hatch only when dry, so the sea
        // never reaches the dry interior.
        if (pos.equals(seaHatch) && phase != Phase.FLOODED) {
            return Component.translatable("message.melnevex_tech.airlock.sea_held");
        }
        if (pos.equals(innerHatch) && phase != Phase.DRY) {
            return Component.translatable("message.melnevex_tech.airlock.inner_held");
        }
        return null;
    }

    /**
     * A hatch was used: the sea hatch starts flooding when dry, the inner hatch
     * starts draining when flooded; anything else reports busy.
     */
    public Component request(BlockPos pos) {
        if (pos.equals(seaHatch) && phase == Phase.DRY) {
            cycle();
            return Component.translatable("message.melnevex_tech.airlock.flooding");
        }
        if (pos.equals(innerHatch) && phase == Phase.FLOODED) {
            cycle();
            return Component.translatable("message.melnevex_tech.airlock.draining");
        }
        return Component.translatable("message.melnevex_tech.airlock.busy");
    }

    /** Returns whether a cycle actually started. */
    public boolean cycle() {
        // Both hatches must be known before any cycle starts.
        if (seaHatch == null || innerHatch == null) {
            return false;
        }
        if (phase == Phase.DRY) {
            phase = Phase.FLOODING;
        } else if (phase == Phase.FLOODED) {
            phase = Phase.DRAINING;
        } else {
            return false;
        }
        // Both hatches must stay shut for FLOOD_TICKS before the water moves.
        floodWait = FLOOD_TICKS;
        progressJ = 0.0;
        setChanged();
        return true;
    }

    /** Redstone requests a cycle on its rising edge, and does nothing while held. */
    void redstone(boolean on) {
        if (on && !powered) {
            cycle();
        }
        powered = on;
    }

    @Override
    protected void work(ServerLevel level) {
        var problem = sealProblem();
        if (problem != null) {
            status = problem;
            power.run(0L);
            return;
        }
        if (seaHatch == null || innerHatch == null) {
            status = Status.NEEDS_HATCHES;
            power.run(0L);
            return;
        }
        switch (phase) {
            case DRY -> {
                // the sea hatch stays shut while dry
                shut(level, seaHatch);
                status = Status.DRY;
                power.run(0L);
            }
            case FLOODING -> flood(level);
            case FLOODED -> {
                shut(level, innerHatch);
                status = Status.FLOODED;
                power.run(0L);
            }
            case DRAINING -> drain(level);
        }
    }

    private void shut(ServerLevel level, BlockPos hatch) {
        BlockState s = level.getBlockState(hatch);
        if (s.getBlock() instanceof HatchBlock && s.getValue(HatchBlock.OPEN)) {
            HatchBlock.set(level, hatch, s, false, null);
        }
    }

    private void open(ServerLevel level, BlockPos hatch, boolean wet) {
        BlockState s = level.getBlockState(hatch);
        if (s.getBlock() instanceof HatchBlock && !s.getValue(HatchBlock.OPEN)) {
            HatchBlock.set(level, hatch, s.setValue(HatchBlock.WATERLOGGED, wet), true, null);
        }
    }

    private void flood(ServerLevel level) {
        status = Status.FLOODING;
        power.run(0L);
        shut(level, seaHatch);
        shut(level, innerHatch);
        // Flooding finishes in one tick once the wait runs out, not layer by layer.
        if (--floodWait > 0) {
            return;
        }
        // fill every air block with water and waterlog what can be waterlogged
        double airAtm = innerAtm();
        for (long p : space.interior()) {
            BlockPos pos = BlockPos.of(p);
            BlockState s = level.getBlockState(pos);
            if (s.isAir()) {
                level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
                // the displaced air goes to the receiver at the inner pressure
                receiverL += 1000.0 * airAtm;
            } else if (s.hasProperty(BlockStateProperties.WATERLOGGED)
                    && !s.getValue(BlockStateProperties.WATERLOGGED)) {
                level.setBlock(pos, s.setValue(BlockStateProperties.WATERLOGGED, true), 3);
                receiverL += 500.0 * airAtm;
            }
        }
        phase = Phase.FLOODED;
        // The sea hatch opens waterlogged only after the phase is FLOODED, so holdsShut no longer
        // holds it.
        open(level, seaHatch, true);
        cycles++;
        setChanged();
    }

    private List<BlockPos> water() {
        return waterInside();
    }

    private void drain(ServerLevel level) {
        shut(level, seaHatch);
        shut(level, innerHatch);
        // Unlike flooding, the wait counts down before the decrement check, reporting DRAINING
        // meanwhile.
        if (floodWait > 0) {
            floodWait--;
            status = Status.DRAINING;
            power.run(0L);
            return;
        }
        List<BlockPos> water = water();
        // Draining ends only when no water is left; then the inner hatch opens dry.
        if (water.isEmpty()) {
            phase = Phase.DRY;
            status = Status.DRY;
            power.run(0L);
            open(level, innerHatch, false);
            cycles++;
            setChanged();
            return;
        }
        // one layer at a time, against the depth it is actually at.
        List<BlockPos> layer = topLayer(water);
        double inner = innerAtm();
        double airL = 1_000 * layer.size() * inner;
        // A layer waits until the receiver plus stored gas can refill all of it at the inner
        // pressure, so no energy is spent on a layer that cannot drain.
        if (receiverL + gasLitres() < airL) {
            status = Status.NO_AIR;
            power.run(0L);
            return;
        }
        double needJ = layer.size() * GasWork.gameJ(
                GasWork.pumpRealJ(1.0, inner, outsideAtm(layer.getFirst().getY())), PUMP_EFFICIENCY);
        // Pays at most PUMP_W/20 = 20 J a tick and never more than what remains, so progress never
        // overshoots the need.
        double step = Math.min(PUMP_W / 20.0, Math.max(0.0, needJ - progressJ));
        if (!pay(step)) {
            status = Status.NO_POWER;
            return;
        }
        status = Status.DRAINING;
        progressJ += step;
        // The small tolerance stops rounding from leaving a layer a hair short forever.
        if (progressJ + 1e-9 < needJ) {
            return;
        }
        progressJ = 0.0;
        // Receiver air is used first; only the shortfall is drawn from stored gas.
        double fromReceiver = Math.min(receiverL, airL);
        receiverL -= fromReceiver;
        if (fromReceiver < airL) {
            takeGas(airL - fromReceiver);
        }
        for (BlockPos p : layer) {
            dry(level, p);
        }
        setChanged();
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "The airlock: {status, phase, receiver_l, water_left, cycles, sea_atm, inner_atm, ...}."),
                OpSpec.of("cycle", "Floods it if dry, drains it if flooded. Returns true when it started."),
                OpSpec.of("flood", "Floods it (only from dry)."),
                OpSpec.of("drain", "Drains it (only from flooded)."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" ->
                statusMap();
            case "cycle" ->
                cycle();
            // Short-circuits so a request from the wrong phase returns false without cycling.
            case "flood" ->
                phase == Phase.DRY && cycle();
            case "drain" ->
                phase == Phase.FLOODED && cycle();
            case "rename" ->
                rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default ->
                throw new DeviceException("the airlock has no operation '" + op + "'");
        };
    }

    private Map<String, Object> statusMap() {
        Map<String, Object> m = commonStatus();
        m.put("phase", phase.name().toLowerCase(Locale.ROOT));
        m.put("receiver_l", receiverL);
        m.put("water_left", (double) water().size());
        m.put("cycles", (double) cycles);
        m.put("sea_atm", outsideAtm());
        m.put("inner_atm", innerAtm());
        m.put("hatches", seaHatch != null && innerHatch != null);
        return m;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putString("phase", phase.name());
        out.putBoolean("phase_known", phaseKnown);
        out.putDouble("receiver_l", receiverL);
        out.putDouble("progress_j", progressJ);
        out.putInt("flood_wait", floodWait);
        out.putLong("cycles", cycles);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        try {
            phase = Phase.valueOf(in.getStringOr("phase", "DRY"));
        } catch (IllegalArgumentException e) {
            phase = Phase.DRY;
        }
        phaseKnown = in.getBooleanOr("phase_known", false);
        // Loaded values are clamped non-negative, and an unknown phase name falls back to DRY.
        receiverL = Math.max(0.0, in.getDoubleOr("receiver_l", 0.0));
        progressJ = Math.max(0.0, in.getDoubleOr("progress_j", 0.0));
        floodWait = Math.max(0, in.getIntOr("flood_wait", 0));
        cycles = Math.max(0L, in.getLongOr("cycles", 0L));
    }

    public void setReceiverForTest(double litres) {
        receiverL = litres;
    }
}
