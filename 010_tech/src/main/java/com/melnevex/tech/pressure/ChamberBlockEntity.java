package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.OpSpec;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * The hyperbaric chamber: a sealed room of up to 27 blocks held at pressure,
 * for treating the bends or holding a set pressure, on air or on oxygen masks.
 */
public final class ChamberBlockEntity extends HullControllerBlockEntity {
    /**
     * Room size cap for the sealed space; 27 is a full 3x3x3 cube, and maxBlocks() reports it to
     * the hull check.
     */
    public static final int MAX_BLOCKS = 27; // 3x3x3
    public static final double COMPRESSOR_W = 100;  // game watts
    public static final double EFFICIENCY = 0.45;
    public static final double CONTROLS_W = 2;          // the gauges, lamps, relays
    public static final double MAX_ATM = 6;             // heavy shell
    public static final double HELD_C = 24;             // chambers are kept warm
    public static final double VENT_ATM_PER_S = 0.2;    // controlled, never explosive
    public static final double DEFAULT_RATE = 0.01;     // atm/s

    public enum Mode {
        OFF, HOLD, TREAT, DECOMPRESS;
    }

    private Mode mode = Mode.OFF;
    private double setAtm = 2.8;   // HOLD's target
    private double rate = DEFAULT_RATE; // DECOMPRESS's ascent rate
    private double startAtm = 1.0; // DECOMPRESS records where it started
    private boolean maskOxygen;  // HOLD: breathe oxygen from masks
    private long elapsed;        // TREAT and DECOMPRESS: ticks since the start

    /** The held pressure in atm; negative until first set. */
    private double atm = -1;
    /** True while the occupants are breathing oxygen. */
    private boolean onOxygen;
    /**
     * Whether the mode asks for oxygen this tick, kept apart from onOxygen so the status map can
     * show a request the gas could not meet.
     */
    private boolean wanted;

    private int occupants; // players standing in the room
    private boolean realistic; // whether the world runs the realistic environment rule

    public ChamberBlockEntity(BlockPos pos, BlockState state) {
        super(PressureContent.CHAMBER_ENTITY.get(), pos, state, 400_000);
    }

    @Override
    public HullControllerBlock.Kind kind() {
        return HullControllerBlock.Kind.CHAMBER;
    }

    @Override
    protected int maxBlocks() {
        return MAX_BLOCKS;
    }

    /**
     * The held pressure, or the pressure outside before the first tick.
     */
    @Override
    public double insideAtm() {
        // atm stays at -1 until the first work tick or load, so readers before then see the
        // outside pressure instead of a negative value.
        return atm < 0 ? ambient() : atm;
    }

    public Mode mode() {
        return mode;
    }

    public boolean onOxygen() {
        return onOxygen;
    }

    public int occupants() {
        return occupants;
    }

    /** The air pressure outside at the chamber's height. */
    public double ambient() {
        if(level == null) return 1.0;
        // Height is measured from y=63, so a chamber at y=63 reads the pressure at zero altitude.
        return Physics.airPressureAtm(worldPosition.getY() - 63);
    }

    /** The treatment this chamber runs - Table 6, or its forgiving shape. */
    public List<ChamberProgram.Step> program() {
        return ChamberProgram.treatment(realistic);
    }

    // ---- the panel ------------------------------------------------------

    /** Seconds left in the running mode (a treatment or a decompression). */
    public double secondsLeft() {
        return switch(mode) {
            // Total program seconds minus elapsed ticks at 20 per second, floored at zero so an
            // overrun never reads negative.
            case TREAT -> Math.max(0, ChamberProgram.seconds(program()) - elapsed / 20.0);
            // Remaining drop divided by the ascent rate; e.g. 2.8 atm inside, 1.0 outside at 0.01
            // atm/s gives 180 s. The 1e-6 floor keeps a zero rate from dividing by zero.
            case DECOMPRESS -> Math.max(0, (insideAtm() - ambient()) / Math.max(1e-6, rate));
            default -> 0;
        };
    }

    /** The pressure the panel is driving the fill to, whatever the plan. */
    public double target() {
        return switch(mode) {
            case OFF -> ambient(); // vented to the air outside
            case HOLD -> setAtm;
            // Never below ambient, so a program ending at 1.0 atm cannot ask a chamber sited lower
            // than y=63 to pull under the outside pressure.
            case TREAT -> Math.max(ambient(), ChamberProgram.at(program(), elapsed / 20.0).atm());
            // A straight line down from where the run began; e.g. start 2.8, rate 0.01, after 60 s
            // the target is 2.2 atm, floored at ambient.
            case DECOMPRESS -> Math.max(ambient(), startAtm - rate * elapsed / 20.0);
        };
    }

    @Override
    protected double extra(int i) {
        return switch(i) {
            case 0 -> target() * 100.0; // x100: a decimal travels as an integer
            // Packs mode and two flags into one number: ordinal in the low bits (0-3), +8 when on
            // oxygen, +16 when the world is realistic; e.g. TREAT on oxygen in a realistic world
            // is 2+8+16 = 26.
            case 1 -> mode.ordinal() + (onOxygen ? 8 : 0) + (realistic ? 16 : 0);
            case 2 -> secondsLeft();
            // Step is shown 1-based, 0 outside a treatment; past the program's end at() returns
            // -1, which shows as 0.
            case 3 -> mode == Mode.TREAT ? ChamberProgram.at(program(), elapsed / 20.0).step() + 1 : 0;
            default -> 0;
        };
    }

    // ---- the panel's own levers -----------------------------------------

    /** Starts the treatment program. */
    public void treat() {
        mode = Mode.TREAT;
        elapsed = 0;
        setChanged();
    }

    /** Holds the room at a pressure, on air or on oxygen masks. */
    public void hold(double atm, boolean oxygen) {
        // Clamped so out-of-range levers cannot leave the shell above its rating or below 1 atm.
        this.setAtm = Math.clamp(atm, 1.0, MAX_ATM);
        this.maskOxygen = oxygen;
        this.mode = Mode.HOLD;
        this.elapsed = 0;
        setChanged();
    }

    public void decompress(double atmPerSecond) {
        // Clamped so a decompression never stalls at zero and never vents faster than the
        // controlled limit.
        this.rate = Math.clamp(atmPerSecond, 0.001, VENT_ATM_PER_S);
        // Read before mode changes so the ramp in target() starts from the pressure actually held.
        this.startAtm = insideAtm(); // the chamber logs where its run began
        this.mode = Mode.DECOMPRESS;
        this.elapsed = 0;
        setChanged();
    }

    public void stop() {
        mode = Mode.OFF;
        elapsed = 0;
        setChanged();
    }

    /** Stops whatever runs and reports the pressure being let down. */
    public Component letDown() {
        boolean was = mode != Mode.OFF;
        stop();
        return Component.translatable(was
                ? "message.melnevex_tech.chamber.letting_down"
                : "message.melnevex_tech.chamber.venting",
                GasText.atm(insideAtm()));
    }

    // ---- the work -------------------------------------------------------

    @Override
    protected void work(ServerLevel level) {
        {
            realistic = level.getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT);
            // First tick after placement (or a save with no atm) starts the room at outside
            // pressure.
            if(atm < 0) { atm = ambient(); }
            // The player scan runs once a second only; occupants may lag up to 19 ticks.
            if(level.getGameTime() % 20 == 0) occupants = countOccupants(level);

            Status problem = sealProblem();
            if(problem != null) {
                // With no seal the room holds nothing: pressure drops to outside at once, oxygen
                // stops, and the held zone is released before returning.
                atm = ambient(); //a broken seal bleeds the room to outside
                onOxygen = false;
                status = problem;
                releaseZone();
                power.run(0);
                return;
            }

            double target = target();
            double volumeL = space.volume() * 1000;
            // Controls draw power only while a mode runs; OFF costs nothing.
            double joules = mode == Mode.OFF ? 0 : CONTROLS_W / 20.0; // the controls, for one tick

            // The compressor drives up toward the target; venting needs no power.
            boolean driveUp = atm < target - 0.0001;
            double want = atm;
            if(driveUp) {
                Reading intake = Environment.read(level, outside());
                if(intake.medium() != Reading.Medium.AIR) { // nothing to pump out of
                    status = Status.INTAKE_FLOODED;
                    power.run(0);
                    // Still re-applies the zone at the current pressure so the room keeps what it
                    // has while the intake is under water.
                    hold(level);
                    return;
                }
                double p0 = intake.pressureAtm();
                // Compressor reach is limited to one tick's energy (100 W / 20), so a fill climbs
                // over many ticks rather than jumping to target.
                want = GasWork.fillReach(volumeL, atm, target, p0, COMPRESSOR_W / 20.0, EFFICIENCY);
                joules += GasWork.gameJ(GasWork.fillRealJ(volumeL, atm, want, p0), EFFICIENCY);
            }
            // Control and compressor energy are paid together; if payment fails the pressure is
            // left unchanged this tick.
            if(!pay(joules)) {
                status = Status.NO_POWER;
                hold(level);
                return;
            }
            if(driveUp) {
                atm = want;
            } else if(atm > target) {
                // OFF vents at 0.01 atm per tick; running modes at least 0.2 atm/s (0.01 per
                // tick), faster only if rate were above 0.2, which the clamp on rate forbids.
                // Never undershoots the target.
                atm = Math.max(target, atm - (mode == Mode.OFF ? 0.01 : Math.max(VENT_ATM_PER_S, rate) / 20.0));
            }

            // ---- oxygen: masks on means the can is breathing ----------------

            wanted = mode == Mode.TREAT
                    ? ChamberProgram.at(program(), elapsed / 20.0).oxygen()
                    : mode == Mode.HOLD && maskOxygen;
            // Oxygen counts only if wanted and the chamber's gas supplied it this tick.
            onOxygen = wanted && breatheOxygen();

            status = switch(mode) {
                case OFF -> atm > ambient() + 0.001 ? Status.VENTING : Status.IDLE;
                case HOLD -> atm < target - 0.001 ? Status.PRESSURIZING : Status.HOLDING;
                case TREAT -> Status.TREATING;
                case DECOMPRESS -> Status.DECOMPRESSING;
            };

            if(mode == Mode.TREAT || mode == Mode.DECOMPRESS) {
                elapsed++;
                // Each check stops the run on the tick it finishes; stop() resets mode so the
                // second check never sees TREAT turn into DECOMPRESS.
                if(mode == Mode.TREAT && elapsed / 20.0 >= ChamberProgram.seconds(program())) stop();
                if(mode == Mode.DECOMPRESS && atm <= ambient() + 1e-4) stop();
            }

            hold(level);
        }
    }

    private void hold(ServerLevel level) {
        // At outside pressure on air the room needs no special zone, so it is released instead of
        // held.
        if(atm <= ambient() + 0.001 && !onOxygen) { releaseZone(); return; }
        // 0.2095 is the oxygen fraction of air; on masks the room is treated as pure oxygen for
        // its partial pressure.
        double p = this.atm, o2 = onOxygen ? 1.0 : 0.2095;
        holdZone(r -> new Reading(Reading.Medium.AIR, Physics.atmToKpa(p), HELD_C,
                Physics.atmToKpa(p * o2), 0, r.altitudeM(), Reading.LightZone.NONE,
                false, 0, r.coverM(), Reading.Trend.STEADY));
    }

    /**
     * Draws one tick's oxygen from the chamber's gas for everyone inside;
     * true when the gas is oxygen-rich, charged, and gave some.
     */
    private boolean breatheOxygen() {
        BreathingGas g = gas();
        // Only a gas at least 90% oxygen and above 1 atm counts as charged.
        if(g == null || g.oxygen() < 0.90 || g.pressureAtm() < 1) return false;
        if(occupants == 0) return true; // nobody's home - the panel runs for free
        // 0.05 s is one tick; litres scale with pressure and head count, and true only if any gas
        // was actually drawn.
        return takeGas(ChamberProgram.oxygenLitres(0.05 /* one tick */, atm) * occupants) > 0;
    }

    /** How many players stand inside this sealed room, by eye position. */
    private int countOccupants(ServerLevel level) {
        // An unsealed or empty space has no inside, so nobody is counted.
        if(space == null || !space.sealed() || space.volume() == 0) return 0;
        int n = 0;
        AABB box = AABB.encapsulatingFullBlocks(space.min(), space.max());
        for(Player p : level.getEntitiesOfClass(Player.class, box)) {
            // Eye position decides being inside, so a player's feet in the room with the head out
            // does not count.
            if(space.contains(BlockPos.containing(p.getX(), p.getEyeY(), p.getZ()))) n++;
        }
        return n;
    }

    // ---- the ops bus ----------------------------------------------------

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "The chamber: {status, mode, atm, target_atm, oxygen, seconds_left, step, occupants, program, gas, ...}."),
                OpSpec.of("hold", "Holds a pressure (1-6 atm), on air or on oxygen masks (true).", "atm", "oxygen"),
                OpSpec.of("treat", "Runs the treatment for the bends: Table 6 (Realistic) or its 90-second shape (Forgiving)."),
                OpSpec.of("decompress", "Lets the pressure down to the surface slowly, atm a second (default 0.01).", "rate"),
                OpSpec.of("stop", "Stops and lets the pressure down to the air outside."),
                OpSpec.of("program", "The treatment's steps: [{from_atm, to_atm, seconds, oxygen}]."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch(op) {
            case "status" -> statusMap();
            case "hold" -> {
                if(args.isEmpty()) throw new DeviceException("hold needs a pressure in atm, like: hold 2.8");
                double p = number(args.get(0), "the pressure");
                // The ops bus rejects out-of-range pressure outright instead of relying on
                // hold()'s clamp.
                if(p < 1.0 || p > MAX_ATM) throw new DeviceException("the chamber holds 1 to 6 atm");
                // A missing second argument means air.
                boolean o2 = args.size() > 1 && truth(args.get(1));
                hold(p, o2);
                yield statusMap();
            }
            case "treat" -> {
                treat();
                yield statusMap();
            }
            case "decompress" -> {
                // Out-of-range rates are clamped by decompress(), not rejected.
                decompress(args.isEmpty() ? DEFAULT_RATE : number(args.getFirst(), "the rate"));
                yield statusMap();
            }
            case "stop" -> {
                stop();
                yield statusMap();
            }
            case "program" -> program().stream().map(s -> Map.of(
                    "from_atm", s.fromAtm(),
                    "to_atm", s.toAtm(),
                    "seconds", s.seconds(),
                    "oxygen", s.oxygen())).toList();
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the chamber has no operation '" + op + "'");
        };
    }

    private Map<String, Object> statusMap() {
        Map<String, Object> m = commonStatus();
        m.put("mode", mode.name().toLowerCase(Locale.ROOT));
        m.put("atm", insideAtm());
        m.put("target_atm", target());
        m.put("set_atm", setAtm);
        // About 10.06 m of water per atm above the surface; e.g. 2.8 atm reads 18.1 m. Below 1 atm
        // shows 0.
        m.put("depth_m", Math.max(0, (insideAtm() - 1.0) * 10.06));
        m.put("oxygen", onOxygen);
        m.put("mask_oxygen", maskOxygen);
        m.put("oxygen_wanted", wanted);
        m.put("seconds_left", secondsLeft());
        m.put("step", mode == Mode.TREAT ? (double) ChamberProgram.at(program(), elapsed / 20.0).step() + 1 : 0);
        m.put("steps", (double) program().size());
        m.put("program", realistic ? "table_6" : "quick");
        m.put("occupants", (double) occupants);
        m.put("holding", holding());
        return m;
    }

    private static boolean truth(Object v) {
        if(v instanceof Boolean b) return b;
        String s = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
        return s.equals("true") || s.equals("on") || s.equals("oxygen") || s.equals("o2") || s.equals("1") || s.equals("yes");
    }

    // ---- persistence ----------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putString("mode", mode.name());
        out.putDouble("set_atm", setAtm);
        out.putDouble("rate", rate);
        out.putDouble("start_atm", startAtm);
        out.putBoolean("mask_oxygen", maskOxygen);
        out.putLong("elapsed", elapsed);
        out.putDouble("atm", atm);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        try {
            // An unknown or missing mode name loads as OFF instead of failing the load.
            mode = Mode.valueOf(in.getStringOr("mode", "OFF"));
        } catch(IllegalArgumentException e) {
            mode = Mode.OFF;
        }
        // Loaded values are clamped to the same ranges the levers enforce.
        setAtm = Math.clamp(in.getDoubleOr("set_atm", 2.8), 1.0, MAX_ATM);
        rate = Math.clamp(in.getDoubleOr("rate", DEFAULT_RATE), 0.001, VENT_ATM_PER_S);
        startAtm = in.getDoubleOr("start_atm", 1.0);
        maskOxygen = in.getBooleanOr("mask_oxygen", false);
        elapsed = Math.max(0, in.getLongOr("elapsed", 0));
        // A missing atm stays -1, so the first tick resets it to ambient.
        atm = in.getDoubleOr("atm", -1);
    }
}
