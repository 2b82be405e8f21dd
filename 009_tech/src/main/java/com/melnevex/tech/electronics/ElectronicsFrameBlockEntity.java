/*
 * Each server tick decides whether the frame is powered, either from a supply the grid delivered
 * within the last few ticks or from its own buffer, then works out its output from the fitted
 * chips or the board. The output fields it sets are shared: the front control pin, the synced menu
 * data, the lit block state and the bus device all read them. The side pins write the voltages
 * they receive into the external input fields, which the next tick reads when external input is
 * on. Slot changes clear the board's capacitor history or restart the chip chain, so stale state
 * never carries over to a new board or chip set.
 */
package com.melnevex.tech.electronics;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.control.ControlInput;
import com.melnevex.tech.electricity.control.ControlOutput;
import com.melnevex.tech.electricity.control.ControlSignal;
import com.melnevex.tech.electricity.control.ControlTerminal;
import com.melnevex.tech.machine.base.FurnaceMachineBlock;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.volt.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The frame's working parts. Slot 0 holds an etched board, slots 1 to 4 microcontrollers. Powered
 * (master switch on, and a supply or stored energy), it runs each tick: with chips fitted, the chip
 * chain ({@link MicroChain}) reads the inputs and its first output drives the output pin; otherwise
 * the board's circuit ({@link BoardCircuit}) is simulated at logic level. The inputs are the two
 * switches, or, with external input on, the control signals arriving at the side pins. The output
 * pin is the front; power comes in at the back.
 */
public final class ElectronicsFrameBlockEntity extends ElectronicsMachineBlockEntity implements FurnaceMachineBlock.Ticking {
    /** Logic supply level: the analysis's 24 V. */
    public static final int LOGIC_MV = BoardAnalysis.SUPPLY_MV;
    /**
     * Handed to the base as the buffer's capacity in millijoules.
     */
    public static final long CAPACITY_MJ = 8_000;
    /**
     * 48 Ω, reported to the grid as the load's resistance while the master switch is on.
     */
    public static final int RESISTANCE_MOHM = 48_000;
    /** What the frame draws idle, and per chip while running. */
    public static final long IDLE_MW = 250, CHIP_MW = 250;

    /**
     * Holds the chips' running state from tick to tick; it is reset whenever a chip slot changes,
     * and its random state is saved with the block.
     */
    private final MicroChain chain = new MicroChain();
    private boolean masterPower = true;
    private boolean inputA, inputB, externalInput;
    private int externalAMv, externalBMv;
    private boolean powered;
    private boolean usingStored;
    private boolean outputActive;
    private int outputMv;
    private int resistance;
    private int chargePermille;
    /**
     * Capacitor voltages from the last board evaluation, passed into the next one; an empty array
     * means every capacitor starts empty.
     */
    private int[] history = new int[0];
    /**
     * One entry per chip slot: 0 for no chip or no program, 1 for a chip running without a fault,
     * 2 for a faulted chip.
     */
    private final int[] chipStates = new int[4];

    /**
     * Each entry reads its value through a supplier, so the menu always sees the fields as they
     * stand when it reads them.
     */
    public final MachineData data = new MachineData()
            .add(supply::millivolts)
            .add(supply::milliamps)
            .add(() -> resistance)
            .add(() -> chargePermille)
            .flag(() -> outputActive)
            .flag(() -> masterPower)
            .add(() -> outputMv)
            .clamped(energy::storedMillijoules)
            .clamped(energy::capacityMillijoules)
            .clamped(() -> drawMw)
            .flag(() -> usingStored)
            .add(this::inputCount)
            .flag(() -> inputA)
            .flag(() -> inputB)
            .flag(() -> externalInput)
            .add(() -> externalAMv)
            .add(() -> externalBMv)
            .flag(this::chainMode)
            .add(() -> chipStates[0])
            .add(() -> chipStates[1])
            .add(() -> chipStates[2])
            .add(() -> chipStates[3]);

    public ElectronicsFrameBlockEntity(BlockPos pos, BlockState state) {
        // Five slots: the board in slot 0 and four microcontrollers.
        super(ElectronicsContent.FRAME_ENTITY.get(), pos, state, 5, CAPACITY_MJ);
    }

    public BoardDesign design() {
        // An empty slot 0, or anything that is not an etched board, gives the empty design.
        return items.get(0).is(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get())
                ? EtchedCircuitBoardItem.design(items.get(0)) : BoardDesign.EMPTY;
    }

    /** Whether microcontrollers run the frame instead of the board. */
    public boolean chainMode() {
        // One microcontroller in any of slots 1 to 4 is enough to switch the frame from the board
        // to the chips.
        for (int i = 1; i < 5; i++) if (MicrocontrollerItem.is(items.get(i))) return true;
        return false;
    }

    /** The inputs the frame offers: two for chips, otherwise the board's wired inputs. */
    public int inputCount() {
        return chainMode() ? 2 : design().usedInputCount();
    }

    public void toggleMasterPower() {
        masterPower = !masterPower;
        setChanged();
    }

    public void toggleInputA() {
        inputA = !inputA;
        setChanged();
    }

    public void toggleInputB() {
        inputB = !inputB;
        setChanged();
    }

    public void toggleExternalInput() {
        externalInput = !externalInput;
        setChanged();
    }

    private int controlMv(int input) {
        // With external input on, the switches are ignored and the side pins' last received
        // voltages are used; otherwise a switch gives the full logic voltage or 0.
        if (externalInput) return input == 0 ? externalAMv : externalBMv;
        return (input == 0 ? inputA : inputB) ? LOGIC_MV : 0;
    }

    public void serverTick(ServerLevel level, BlockState state) {
        // Counting down before the check means a supply that is not renewed keeps the frame
        // supplied for 11 more ticks: the window starts at 12 and reaches 0 on the twelfth
        // countdown.
        supply.countDown();
        boolean supplied = supply.open();
        boolean was = outputActive;
        long want = IDLE_MW;
        // 250 mW idle plus 250 mW per fitted chip, so a full set of four asks for 1250 mW.
        for (int i = 1; i < 5; i++) if (MicrocontrollerItem.is(items.get(i))) want += CHIP_MW;
        // This is only a first guess; the buffer has the final say below.
        powered = masterPower && (supplied || !energy.isEmpty());
        if (powered) {
            // A live supply charges the buffer first and the demand is then drawn from the buffer,
            // so the supply always reaches the logic through stored energy.
            if (supplied) energy.receivePower(supply.milliwatts(), 1);
            usingStored = !supplied;
            // If the buffer cannot cover the demand, the frame stays unpowered for this tick.
            powered = energy.consumePower(want, 1);
        }
        drawMw = powered ? want : 0;
        // Losing power clears the output and the chip states, but the board's capacitor history,
        // resistance and charge readings keep their last values.
        if (!powered) {
            outputActive = false;
            outputMv = 0;
            Arrays.fill(chipStates, 0);
        } else if (chainMode()) {
            runChain(level);
        } else {
            // The inputs come from the switches or the side pins, and the capacitor voltages carry
            // over from the previous tick.
            BoardCircuit.Result r = BoardCircuit.evaluate(design(), LOGIC_MV, controlMv(0), controlMv(1), history);
            history = r.capacitorMillivolts();
            outputActive = r.state().outputActive();
            outputMv = r.outputMillivolts();
            resistance = r.state().resistanceMilliohms();
            chargePermille = r.state().capacitorChargePermille();
        }
        boolean lit = outputActive;
        FurnaceMachineBlock.showLit(level, worldPosition, state, lit);
        // Only a change of output marks the block changed; the input switches mark it themselves
        // when toggled.
        if (was != outputActive) setChanged();
    }

    private void runChain(ServerLevel level) {
        // Always four entries, with null for a slot without a chip or without a program, so index
        // i matches chip slot i + 1 and chipStates[i].
        List<MicroChain.@Nullable Chip> chips = new ArrayList<>(4);
        for (int i = 1; i < 5; i++) {
            ItemStack s = items.get(i);
            if (!(s.getItem() instanceof MicrocontrollerItem item)) {
                chips.add(null);
                continue;
            }
            MicrocontrollerItem.Program p = MicrocontrollerItem.program(s);
            chips.add(p == null ? null : new MicroChain.Chip(p.name(), p.source(), item.capacityBytes()));
        }
        // Any positive voltage counts as on; the last two entries are passed as null.
        Object[] in = {controlMv(0) > 0, controlMv(1) > 0, null, null};
        // The nearby devices are handed over as a supplier rather than a list, so the blocks
        // around the frame are only looked up if the chain asks for them.
        Object[] out = chain.tick(chips, in, () -> around(level));
        for (int i = 0; i < 4; i++) {
            chipStates[i] = chips.get(i) == null ? 0 : chain.fault(i).isEmpty() ? 1 : 2;
        }
        // The output pin is on for true or a non-zero number; as a pin, 0 reads as off.
        outputActive = out[0] instanceof Double d ? d != 0 : Values.truthy(out[0]);
        // Chips always drive the full logic voltage when on, unlike the board, whose circuit sets
        // the output voltage.
        outputMv = outputActive ? LOGIC_MV : 0;
    }

    /** The devices on the blocks touching the frame, each asked on the face that points back at it. */
    private List<Device> around(ServerLevel level) {
        List<Device> out = new ArrayList<>();
        for (Direction side : Direction.values()) {
            BlockPos at = worldPosition.relative(side);
            // Unloaded neighbours are skipped without being queried.
            Device d = level.isLoaded(at) ? level.getCapability(DeviceCapabilities.DEVICE, at, side.getOpposite()) : null;
            // A device found on more than one side is listed once.
            if (d != null && !out.contains(d)) out.add(d);
        }
        return out;
    }

    // ---- pins ----------------------------------------------------------------------------------

    private Direction front() {
        return getBlockState().getValue(AbstractFurnaceBlock.FACING);
    }

    /** Power comes in at the back. */
    public @Nullable ElectricLoad powerTerminal(@Nullable Direction side) {
        // Only the face opposite the front takes power; a null side gets nothing.
        return side != null && side == front().getOpposite() ? this : null;
    }

    /** The front pin gives the output signal; the two side pins take inputs A and B. */
    public @Nullable ControlTerminal controlTerminal(@Nullable Direction side) {
        if (side == null) return null;
        Direction f = front();
        if (side == f) return output;
        // Input A is clockwise of the front and input B counter-clockwise: facing north, A is east
        // and B is west.
        if (side == f.getClockWise()) return inputPin(0);
        if (side == f.getCounterClockWise()) return inputPin(1);
        return null;
    }

    /**
     * Reads the live output fields, so the pin follows each tick's result; it offers at most 20
     * mA.
     */
    private final ControlOutput output = new ControlOutput() {
        @Override public int outputMillivolts() { return outputMv; }
        @Override public int maximumMicroamps() { return 20_000; }
        @Override public boolean outputEnabled() { return outputActive; }
    };

    private ControlInput inputPin(int input) {
        // Each call builds a new pin object, but each one writes into the same shared voltage
        // field for its input.
        return new ControlInput() {
            @Override public int resistanceOhms() { return 10_000; }
            // Acts as a 10 kΩ load: 24000 mV asks for 2400 µA, and a negative voltage asks for
            // nothing.
            @Override public int requestedMicroamps(int outputMillivolts) { return Math.max(0, outputMillivolts / 10); }
            @Override public void acceptControl(ControlSignal signal) {
                // A conflicting signal reads as 0 mV; the value stays until the pin receives its
                // next signal.
                int mv = signal.conflict() ? 0 : signal.millivolts();
                if (input == 0) externalAMv = mv;
                else externalBMv = mv;
            }
        };
    }

    /** The frame on the device bus: its output, its inputs, and a switch for each input. */
    public final Device device = new Device() {
        @Override
        public DeviceInfo info() {
            // The id is built from the packed block position, so it stays the same for a given
            // frame position.
            return new DeviceInfo("frame@" + Long.toHexString(worldPosition.asLong()), "electronics_frame", "Electronics frame");
        }

        @Override
        public List<OpSpec> ops() {
            return List.of(OpSpec.of("status", "Power, the output and both inputs."),
                    OpSpec.of("input", "input(n, on): switch input 1 or 2."));
        }

        @Override
        public Object call(String op, List<Object> args) {
            return switch (op) {
                case "status" -> {
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("powered", powered);
                    out.put("output", outputActive);
                    // These go through controlMv, so with external input on they report the side
                    // pins rather than the switches.
                    out.put("input_a", controlMv(0) > 0);
                    out.put("input_b", controlMv(1) > 0);
                    out.put("chips", chainMode());
                    yield out;
                }
                case "input" -> {
                    // The input number must arrive as a Double; a missing or non-number argument
                    // gives 0, which is refused below.
                    int n = args.isEmpty() || !(args.getFirst() instanceof Double d) ? 0 : d.intValue();
                    // Only a literal true switches the input on; a missing or other second
                    // argument switches it off.
                    boolean on = args.size() > 1 && Boolean.TRUE.equals(args.get(1));
                    // This sets the switches, which only affect the logic while external input is
                    // off.
                    if (n == 1) inputA = on;
                    else if (n == 2) inputB = on;
                    else throw new DeviceException("inputs are 1 and 2");
                    setChanged();
                    yield on;
                }
                default -> throw new DeviceException("the frame has no operation '" + op + "'");
            };
        }
    };

    // ---- power ---------------------------------------------------------------------------------

    @Override
    public int resistanceMilliohms() {
        // With the master switch off the frame reports no resistance.
        return masterPower ? RESISTANCE_MOHM : 0;
    }

    @Override
    public int requestedMilliamps(int suppliedMillivolts) {
        if (!masterPower || suppliedMillivolts <= 0) return 0;
        // Sized for the largest draw, idle plus four chips, whatever is fitted: at 24000 mV that
        // is 1250 × 1000 / 24000 = 52 mA, and below 2500 mV the 500 mA cap applies.
        int forDraw = (int) Math.min(500L, (IDLE_MW + 4 * CHIP_MW) * 1_000L / suppliedMillivolts);
        // While the buffer is not full it asks for 100 mA more to recharge, still at most 500 mA:
        // 152 mA at 24 V.
        return energy.isFull() ? forDraw : Math.min(500, forDraw + 100);
    }


    @Override
    public String powerStatus() {
        // The checks run in order, so a switched-off frame reads "off" even when it has stored
        // energy.
        if (!masterPower) return "off";
        if (!powered) return "empty";
        return usingStored ? "buffered" : "running";
    }

    // ---- container and menu --------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melnevex_tech.electronics_frame");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The same data object the tick updates is handed to the menu.
        return new ElectronicsFrameMenu(id, inventory, this, data);
    }

    /** A new board starts its capacitors empty; a changed chip set starts the chain over. */
    @Override
    public void slotChanged(int slot) {
        // Slot 0 is the board; any other slot holds a chip.
        if (slot == 0) history = new int[0];
        else chain.reset();
        setChanged();
    }

    // ---- saving --------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Only the switches are saved here; the output and power state are worked out again on the
        // next tick.
        out.putBoolean("MasterPower", masterPower);
        out.putBoolean("InputA", inputA);
        out.putBoolean("InputB", inputB);
        out.putBoolean("ExternalInput", externalInput);
        // Saving the chain's random state lets it continue the same sequence after a reload.
        out.putLong("ChipRandom", chain.randomState());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Without a saved value the master switch starts on and every input switch starts off.
        masterPower = in.getBooleanOr("MasterPower", true);
        inputA = in.getBooleanOr("InputA", false);
        inputB = in.getBooleanOr("InputB", false);
        externalInput = in.getBooleanOr("ExternalInput", false);
        // Without a saved value the chain keeps its current random state.
        chain.restoreRandom(in.getLongOr("ChipRandom", chain.randomState()));
    }
}
