/*
 * Runs a gas machine at its tier on the server. serverTick checks the rebuild first, then hands
 * the tick to the compressor, separator or blender path. Each path sets status and power draw,
 * pays for the tick's work through pay before it writes the new cylinder stack, and then tries
 * moveWhenFull; the result sets the block's LIT state. Slot layout comes from roles, and data
 * packs progress, power, pressures and mix into scaled integers for the menu. Slots, power,
 * rebuild, blend step and litres made are saved.
 */
package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.tier.Rebuild;
import com.melnevex.tech.tier.TieredMachine;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A gas machine at its tier: the compressor fills cylinders with air drawn from behind it; the
 * air separator splits intake air into oxygen, nitrogen and a trace of helium cylinders; the
 * blender mixes oxygen and helium into a cylinder toward the chosen mix. Every litre is paid for
 * in game joules from the machine's buffer, worked out by {@link GasWork}; a full cylinder moves
 * to its output slot.
 */
public final class GasMachineBlockEntity extends BlockEntity implements MenuProvider, TieredMachine {

    /**
     * Sent to the menu as its ordinal through data, so reordering the constants changes the number
     * the menu receives.
     */
    public enum Status {
        IDLE, WORKING, NO_POWER, NO_CYLINDER, INTAKE_BLOCKED, NEEDS_OXYGEN, NEEDS_HELIUM, OUTPUT_FULL, REBUILDING
    }

    /** The blender's target mixes, by step: EAN32, EAN36, trimix 21/35, trimix 18/45, trimix 10/70, heliox 10/90. */
    public static final List<GasMix.Gas> BLENDS = List.of(new GasMix.Gas(0.32, 0), new GasMix.Gas(0.36, 0),
            new GasMix.Gas(0.21, 0.35), new GasMix.Gas(0.18, 0.45), new GasMix.Gas(0.10, 0.70),
            new GasMix.Gas(0.10, 0.90));

    private final GasMachine machine;
    private final GasMachineTier tier;
    private final MachineSlots slots;
    private final MachinePower power;
    private final Rebuild rebuild = new Rebuild();
    private Status status = Status.IDLE;
    private float progress;
    /**
     * Starts at 1.0 until the first intake reading replaces it.
     */
    private double intakeAtm = 1.0;
    /**
     * Index into BLENDS; loading clamps it to BLENDS' range.
     */
    private int step;
    /**
     * Running total of gas made or moved, in surface litres.
     */
    private double madeL;
    private GasMix.Gas lastMix = GasMix.Gas.AIR;

    public final MachineData data;

    public GasMachineBlockEntity(BlockPos pos, BlockState state) {
        super(PressureContent.GAS_MACHINE_ENTITY.get(), pos, state);
        // The cast requires that this entity sits only on a GasMachineBlock; the kind and the tier
        // both come from that block.
        GasMachineBlock block = (GasMachineBlock) state.getBlock();
        this.machine = block.machine();
        this.tier = GasMachineTier.of(machine, block.tier());
        this.slots = new MachineSlots(this::setChanged, roles(machine));
        slots.filter(0, GasItems::holdsGas);
        this.power = new MachinePower(tier.capacityMillijoules(), 2_000);
        // Values are scaled to integers for syncing: progress 0.5 gives 500, a 200.4 atm vessel
        // gives 2004, a 1.0 atm intake gives 100, an oxygen fraction of 0.21 gives 210, stored
        // millijoules go as whole joules and made litres as hundreds.
        this.data = new MachineData()
                .add(() -> Math.round(progress * 1000))
                .add(() -> status.ordinal())
                .clamped(() -> power.powerMilliwatts() / 100)
                .clamped(() -> power.storedMillijoules() / 1000)
                .clamped(() -> power.capacityMillijoules() / 1000)
                .flag(power::supplied)
                .add(rebuild::ticksLeft)
                .add(() -> (int) Math.round(vessel() * 10))
                .add(() -> (int) Math.round(tier.outletAtm() * 10))
                .add(() -> (int) Math.round(intakeAtm * 100))
                .add(() -> (int) Math.round(lastMix.oxygen() * 1000))
                .add(() -> (int) Math.round(lastMix.helium() * 1000))
                .add(() -> step)
                .clamped(() -> Math.round(madeL / 100));
    }

    /** The slots of each machine: the cylinders it takes in and gives out, in screen order. */
    public static MachineSlots.Role[] roles(GasMachine machine) {
        MachineSlots.Role in = MachineSlots.Role.INPUT;
        MachineSlots.Role out = MachineSlots.Role.OUTPUT;
        // Compressor: slot 0 fills into 1. Separator: three in/out rows, 0/1 oxygen, 2/3 nitrogen
        // and 4/5 helium. Blender: 0 is the oxygen source, 1 the helium source, 2 the cylinder
        // being mixed and 3 its output.
        return switch (machine) {
            case COMPRESSOR -> new MachineSlots.Role[] {in, out};
            case AIR_SEPARATOR -> new MachineSlots.Role[] {in, out, in, out, in, out};
            case GAS_BLENDER -> new MachineSlots.Role[] {in, in, in, out};
        };
    }

    public MachineSlots slots() {
        return slots;
    }

    public MachinePower power() {
        return power;
    }

    public Status status() {
        return status;
    }

    @Override
    public Rebuild rebuild() {
        return rebuild;
    }

    /** The slot the cylinder being filled sits in. */
    private int vesselSlot() {
        // The separator reports only row one's cylinder here.
        return machine == GasMachine.GAS_BLENDER ? 2 : 0;
    }

    private double vessel() {
        BreathingGas gas = GasItems.gas(slots.stack(vesselSlot()));
        // No gas item in the slot reads as 0 atm.
        return gas == null ? 0.0 : gas.pressureAtm();
    }

    /** The block the machine breathes from: behind it. */
    private BlockPos intake() {
        BlockState state = getBlockState();
        // Without a FACING property the machine counts as facing north; a machine facing east
        // draws from the block to its west.
        Direction facing = state.hasProperty(AbstractFurnaceBlock.FACING) ? state.getValue(AbstractFurnaceBlock.FACING) : Direction.NORTH;
        return worldPosition.relative(facing.getOpposite());
    }

    public void serverTick(ServerLevel level, BlockState state) {
        boolean lit = false;
        // While a rebuild is running the machine draws nothing and does no gas work.
        if (rebuild.tick(level, worldPosition)) {
            power.run(0);
            status = Status.REBUILDING;
        } else {
            lit = switch (machine) {
                case COMPRESSOR -> fillFromIntake(level, 0, 1, GasMix.Gas.AIR, tier.efficiency());
                case AIR_SEPARATOR -> separate(level);
                case GAS_BLENDER -> blend();
            };
        }
        // The path results make lit true only when work was done this tick; the block state is
        // rewritten only when LIT changes.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    /** Pay for one tick's work; false, with the status set, when the buffer cannot. */
    private boolean pay(double gameJ) {
        // Game joules are converted to millijoules rounded up, so 1.2345 J costs 1235 mJ and any
        // positive work costs at least 1 mJ. A failed spend sets draw 0 and NO_POWER; a successful
        // one reports the tier's full draw.
        long mj = (long) Math.ceil(gameJ * 1000.0);
        if (!power.spend(mj)) {
            power.run(0);
            status = Status.NO_POWER;
            return false;
        }
        power.run(tier.milliwatts());
        return true;
    }

    /** Move a full cylinder from {@code in} to the empty {@code out}; false when the output is taken. */
    private boolean moveWhenFull(int in, int out, double atm) {
        BreathingGas gas = GasItems.gas(slots.stack(in));
        // An empty slot or a cylinder that is not yet full returns true with nothing moved. Full
        // means within 1e-6 of the lower of atm and the cylinder's own maximum: with atm 200 and a
        // maximum of 232, 199.999999 counts as full.
        if (gas == null || gas.pressureAtm() < Math.min(atm, gas.maxFillAtm()) - 1e-6) return true;
        if (!slots.stack(out).isEmpty()) {
            status = Status.OUTPUT_FULL;
            return false;
        }
        // The whole stack moves and progress resets to 0 for the next cylinder.
        slots.setStack(out, slots.stack(in));
        slots.setStack(in, ItemStack.EMPTY);
        progress = 0;
        return true;
    }

    /**
     * Read the intake, recording its pressure in {@link #intakeAtm}. False, with the machine
     * stopped as {@link Status#INTAKE_BLOCKED}, when it does not draw air.
     */
    private boolean intakeClear(ServerLevel level) {
        Reading intake = Environment.read(level, intake());
        // The pressure is recorded even when the intake is blocked, so the menu still shows it.
        intakeAtm = intake.pressureAtm();
        if (intake.medium() != Reading.Medium.AIR) {
            status = Status.INTAKE_BLOCKED;
            power.run(0);
            return false;
        }
        return true;
    }

    /** Fill the cylinder in {@code in} with gas of {@code mix} taken from the intake. */
    private boolean fillFromIntake(ServerLevel level, int in, int out, GasMix.Gas mix, double efficiency) {
        if (!intakeClear(level)) return false;
        return fill(in, out, mix, efficiency, intakeAtm);
    }

    private boolean fill(int in, int out, GasMix.Gas mix, double efficiency, double srcAtm) {
        ItemStack stack = slots.stack(in);
        BreathingGas gas = GasItems.gas(stack);
        if (gas == null) {
            status = Status.NO_CYLINDER;
            power.run(0);
            return false;
        }
        // The cylinder fills to the lower of the tier's outlet pressure and its own maximum.
        double target = Math.min(tier.outletAtm(), gas.maxFillAtm());
        if (gas.pressureAtm() >= target - 1e-6) {
            // If a full cylinder moved or there was nothing to move, the status becomes IDLE;
            // otherwise it keeps the OUTPUT_FULL that moveWhenFull set.
            status = moveWhenFull(in, out, target) ? Status.IDLE : status;
            power.run(0);
            return false;
        }
        // Flow is per second and a tick is a twentieth of one, so 10 L/s adds 0.5 L a tick.
        double litres = tier.flowLps() / 20.0;
        BreathingGas after = gas.fill(litres, mix.oxygen(), mix.helium(), target);
        double joules = GasWork.gameJ(GasWork.fillRealJ(gas.volumeL(), gas.pressureAtm(), after.pressureAtm(), srcAtm),
                efficiency);
        // Payment comes before the stack is written, so a tick the buffer cannot pay for leaves
        // the cylinder unchanged.
        if (!pay(joules)) return false;
        // The stack is copied, changed and stored back through setStack rather than changed in
        // place.
        ItemStack filled = stack.copy();
        GasItems.set(filled, after);
        slots.setStack(in, filled);
        madeL += after.surfaceLitres() - gas.surfaceLitres();
        lastMix = GasMix.Gas.of(after);
        progress = (float) Math.clamp(after.pressureAtm() / target, 0, 1);
        status = Status.WORKING;
        // An occupied output leaves the status at OUTPUT_FULL though this tick still counts as
        // work.
        moveWhenFull(in, out, target);
        return true;
    }

    /** Split intake air: oxygen into row one, nitrogen into row two, helium (a trace) into row three. */
    private boolean separate(ServerLevel level) {
        if (!intakeClear(level)) return false;
        boolean any = false;
        // Rows run in order, and a later row's status replaces an earlier one's. Every non-empty
        // row fills and pays on its own, each from the same intake pressure.
        status = Status.IDLE;
        if (!slots.stack(0).isEmpty()) any |= fill(0, 1, GasMix.Gas.OXYGEN, tier.columnEff(), intakeAtm);
        if (!slots.stack(2).isEmpty()) any |= fill(2, 3, GasMix.Gas.NITROGEN, tier.columnEff(), intakeAtm);
        if (!slots.stack(4).isEmpty()) any |= fill(4, 5, GasMix.Gas.HELIUM, tier.heliumEff(), intakeAtm);
        if (!any) power.run(0);
        // Three empty rows give NO_CYLINDER; a row that set its own status, such as OUTPUT_FULL,
        // keeps it.
        if (!any && status == Status.IDLE) status = Status.NO_CYLINDER;
        return any;
    }

    /** Move oxygen and helium from the source cylinders into the target toward the chosen mix. */
    private boolean blend() {
        GasMix.Gas want = BLENDS.get(step);
        BreathingGas target = GasItems.gas(slots.stack(2));
        if (target == null) {
            status = Status.NO_CYLINDER;
            power.run(0);
            return false;
        }
        // Top up whichever gas the cylinder is short of for the mix, oxygen first.
        boolean oxygenShort = target.surfaceLitres() <= 0 || target.oxygen() < want.oxygen() - 0.002;
        // Source 0 holds oxygen, source 1 helium. An empty target or one more than 0.002 short of
        // the mix's oxygen takes oxygen, and so does any mix without helium. EAN32 therefore
        // always draws oxygen; trimix 21/35 with the target at 0.22 oxygen draws helium.
        int source = oxygenShort || want.helium() <= 0 ? 0 : 1;
        BreathingGas from = GasItems.gas(slots.stack(source));
        // Gas moves only from a source at higher pressure than the target; otherwise the blender
        // waits for the gas it chose.
        if (from == null || from.pressureAtm() <= target.pressureAtm() + 1e-6) {
            status = source == 0 ? Status.NEEDS_OXYGEN : Status.NEEDS_HELIUM;
            power.run(0);
            return false;
        }
        // Room in surface litres up to the outlet pressure: a 10 L cylinder at 150 atm with a 200
        // atm outlet has room for 500 L.
        double room = (tier.outletAtm() - target.pressureAtm()) * target.volumeL();
        double litres = Math.min(tier.flowLps() / 20.0, Math.min(from.surfaceLitres(), room));
        // Nothing left to move, because the source is drained or the target is at the outlet
        // pressure, so the blender tries to hand the cylinder on.
        if (litres <= 1e-9) {
            status = moveWhenFull(2, 3, tier.outletAtm()) ? Status.IDLE : status;
            power.run(0);
            return false;
        }
        BreathingGas after = target.fill(litres, from.oxygen(), from.helium(), tier.outletAtm());
        double moved = after.surfaceLitres() - target.surfaceLitres();
        // The cost is for compressing the moved litres from the source pressure, taken as at least
        // 1 atm, up to the higher of the source pressure and the target's new pressure.
        double joules = GasWork.gameJ(GasWork.boostRealJ(moved, Math.max(1.0, from.pressureAtm()),
                Math.max(from.pressureAtm(), after.pressureAtm())), tier.efficiency());
        // The blender pays before touching either cylinder, so a failed payment changes neither
        // one.
        if (!pay(joules)) return false;
        ItemStack filled = slots.stack(2).copy();
        GasItems.set(filled, after);
        slots.setStack(2, filled);
        ItemStack drawn = slots.stack(source).copy();
        // The litres added to the target are drawn from the source, so the two cylinders' changes
        // match.
        GasItems.set(drawn, from.breathe(moved));
        slots.setStack(source, drawn);
        madeL += moved;
        lastMix = GasMix.Gas.of(after);
        progress = (float) Math.clamp(after.pressureAtm() / tier.outletAtm(), 0, 1);
        status = Status.WORKING;
        moveWhenFull(2, 3, tier.outletAtm());
        return true;
    }

    @Override
    public Component getDisplayName() {
        return PressureContent.family(machine).name();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu gets the live slots and data objects, not copies.
        return new GasMachineMenu(id, inv, machine, tier.tier(), slots, data, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        slots.serialize(out);
        power.save(out);
        rebuild.save(out);
        out.putInt("blend_step", step);
        out.putDouble("made_l", madeL);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Saved stacks are read into a temporary set, then copied by index into the existing
        // slots; this keeps the slot count and filters set up by the constructor. Extra saved
        // slots are dropped and missing ones are emptied.
        var restored = new MachineSlots(() -> {});
        restored.deserialize(in);
        for (int i = 0; i < slots.size(); i++) {
            slots.setStack(i, i < restored.size() ? restored.stack(i).copy() : ItemStack.EMPTY);
        }
        power.load(in);
        rebuild.load(in);
        // A missing or out-of-range step becomes 0 or is clamped into 0..5; a missing or negative
        // total becomes 0.
        step = Math.clamp(in.getIntOr("blend_step", 0), 0, BLENDS.size() - 1);
        madeL = Math.max(0, in.getDoubleOr("made_l", 0));
    }
}
