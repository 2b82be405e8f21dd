package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.Reading;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.machine.base.MachineSlots;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * What the three hull controllers share. The controller sits in a wall and faces into the room:
 * it floods the room from its front face to find the space and its walls ({@link Space}), judges
 * whether the hull holds ({@link #sealProblem}), runs on a power buffer, draws gas from the
 * cylinder in its input slot, and can hold the room's environment ({@link #holdZone}). Each kind
 * does its own {@link #work}.
 */
public abstract class HullControllerBlockEntity extends BlockEntity implements MenuProvider, Device {

    /** A rating for walls that do not state one, atm. */
    public static final double DEFAULT_WALL_ATM = 5.0;
    /** Ticks a hull waits after a change before it is scanned again. */
    static final int RESCAN_DELAY = 10;

    /**
     * The ordinal goes to the screen as a number, so both sides must list these in the same order.
     * Reordering changes what the screen reads.
     */
    public enum Status {
        SCANNING, UNLOADED, NO_ROOM, LEAKS, OVER_RATING, NO_POWER, NO_AIR, NEEDS_HATCHES, NEEDS_HELIUM,
        IDLE, HOLDING, PRESSURIZING, VENTING, TREATING, DECOMPRESSING, INTAKE_FLOODED,
        DRY, FLOODING, FLOODED, DRAINING;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The room a scan found: its blocks, the walls around them, and whether it closed. */
    public static final class Space {
        private final LongOpenHashSet interior = new LongOpenHashSet();
        private final LongOpenHashSet walls = new LongOpenHashSet();
        private boolean sealed;
        private BlockPos min = BlockPos.ZERO;
        private BlockPos max = BlockPos.ZERO;

        public boolean sealed() { return sealed; }
        public int volume() { return interior.size(); }
        public LongSet interior() { return interior; }
        public LongSet walls() { return walls; }
        public boolean contains(BlockPos pos) { return interior.contains(pos.asLong()); }
        public BlockPos min() { return min; }
        public BlockPos max() { return max; }
    }

    protected final MachinePower power;
    protected final MachineSlots slots = new MachineSlots(this::setChanged, MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT);
    protected @Nullable Space space;
    protected Status status = Status.SCANNING;
    private double ratedAtm = DEFAULT_WALL_ATM;
    private int rescanIn;
    private @Nullable EnvironmentModifier zone;
    private String deviceId = DeviceIds.fresh();

    protected HullControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, long capacityMillijoules) {
        super(type, pos, state);
        this.power = new MachinePower(capacityMillijoules, 2_000);
    }

    // ---------------------------------------------------------------- what each kind says

    public abstract HullControllerBlock.Kind kind();

    /** The biggest room this kind holds. */
    protected abstract int maxBlocks();

    /** The pressure in the room, atm. */
    public abstract double insideAtm();

    /** Kind-specific readouts for the screen, index 0 to 3. */
    protected abstract double extra(int i);

    /** One tick of this kind's work, after the hull was found sound enough to look at. */
    protected abstract void work(ServerLevel level);

    /** Whether closed hatches count as walls (airlocks); otherwise hatches are walls only shut. */
    protected boolean hatchesAsWalls() {
        return false;
    }

    /** The pressure the hull's walls must hold back. */
    protected double pressureDifference() {
        return Math.abs(outsideAtm() - insideAtm());
    }

    /** After every scan. */
    protected void scanned() {}

    // ---------------------------------------------------------------- the hull

    public MachinePower power() {
        return power;
    }

    public MachineSlots slots() {
        return slots;
    }

    private Direction facing() {
        BlockState state = getBlockState();
        // A state without FACING counts as facing north.
        return state.hasProperty(AbstractFurnaceBlock.FACING) ? state.getValue(AbstractFurnaceBlock.FACING) : Direction.NORTH;
    }

    /** The block just outside the hull, behind the controller. */
    public BlockPos outside() {
        return worldPosition.relative(facing().getOpposite());
    }

    /** The pressure outside the hull, at the controller. */
    public double outsideAtm() {
        return level == null ? 1.0 : Environment.read(level, outside()).pressureAtm();
    }

    /** The pressure outside the hull at height {@code y}. */
    public double outsideAtm(int y) {
        if (level == null) return 1.0;
        BlockPos at = outside();
        return Environment.read(level, new BlockPos(at.getX(), y, at.getZ())).pressureAtm();
    }

    /** Look at the hull again soon. */
    public void rescan() {
        space = null;
        rescanIn = 0;
    }

    /** A block near the hull changed: look again after a short delay. */
    void changedNear() {
        // Only while a scan is held. Each change restarts the countdown, so a burst of changes
        // leads to one scan RESCAN_DELAY ticks after the last. With no scan held, one already runs
        // next tick.
        if (space != null) rescanIn = RESCAN_DELAY;
    }

    private boolean open(BlockState state, BlockPos pos) {
        // Airlocks treat their hatches as walls even when open. Other hulls treat a hatch as a
        // wall only while it is shut.
        if (state.getBlock() instanceof HatchBlock) return !hatchesAsWalls() && state.getValue(HatchBlock.OPEN);
        if (state.isAir() || state.getFluidState().is(FluidTags.WATER)) return true;
        // Any other block with no collision shape lets the room through.
        return state.getCollisionShape(level, pos).isEmpty();
    }

    private double rating(BlockState state) {
        return state.getBlock() instanceof Hulls.PressureRated rated ? rated.ratedAtm(state) : DEFAULT_WALL_ATM;
    }

    /** Flood the room from the controller's front face. */
    private Space scan(Level level) {
        Space found = new Space();
        BlockPos start = worldPosition.relative(facing());
        // The rating becomes the lowest rating among the walls met. It starts high so the first
        // wall sets it.
        ratedAtm = Double.MAX_VALUE;
        // A blocked front face gives an empty, unsealed room, which reads as NO_ROOM.
        if (!open(level.getBlockState(start), start)) return found;
        ArrayDeque<BlockPos> todo = new ArrayDeque<>();
        todo.add(start);
        found.interior.add(start.asLong());
        int x0 = start.getX(), y0 = start.getY(), z0 = start.getZ(), x1 = x0, y1 = y0, z1 = z0;
        while (!todo.isEmpty()) {
            BlockPos at = todo.poll();
            for (Direction d : Direction.values()) {
                BlockPos next = at.relative(d);
                long key = next.asLong();
                if (found.interior.contains(key) || found.walls.contains(key)) continue;
                // Reaching an unloaded block leaves the room unsealed rather than guessing what
                // lies beyond.
                if (!level.isLoaded(next)) return found;
                BlockState state = level.getBlockState(next);
                // The controller's own block is always a wall, so its rating also bounds the hull:
                // DEFAULT_WALL_ATM unless that block is PressureRated.
                if (next.equals(worldPosition) || !open(state, next)) {
                    found.walls.add(key);
                    ratedAtm = Math.min(ratedAtm, rating(state));
                    continue;
                }
                // A room bigger than maxBlocks() stops here unsealed, and reads as a leak.
                if (found.interior.size() >= maxBlocks()) return found;
                found.interior.add(key);
                todo.add(next);
                x0 = Math.min(x0, next.getX()); y0 = Math.min(y0, next.getY()); z0 = Math.min(z0, next.getZ());
                x1 = Math.max(x1, next.getX()); y1 = Math.max(y1, next.getY()); z1 = Math.max(z1, next.getZ());
            }
        }
        // Only a flood that ran out of open blocks reaches here.
        found.sealed = true;
        found.min = new BlockPos(x0, y0, z0);
        found.max = new BlockPos(x1, y1, z1);
        if (ratedAtm == Double.MAX_VALUE) ratedAtm = DEFAULT_WALL_ATM;
        return found;
    }

    /** What keeps the hull from working, or null when it holds. */
    protected @Nullable Status sealProblem() {
        if (level == null || !level.isLoaded(worldPosition.relative(facing()))) return Status.UNLOADED;
        if (space == null) return Status.SCANNING;
        if (space.volume() == 0) return Status.NO_ROOM;
        if (!space.sealed()) return Status.LEAKS;
        // The small tolerance lets a difference exactly at the rating still hold.
        if (pressureDifference() > ratedAtm + 1e-9) return Status.OVER_RATING;
        return null;
    }

    /** The room's blocks holding water, lowest first. */
    protected List<BlockPos> waterInside() {
        List<BlockPos> out = new ArrayList<>();
        if (space == null || level == null) return out;
        for (long p : space.interior()) {
            BlockPos pos = BlockPos.of(p);
            if (level.getFluidState(pos).is(FluidTags.WATER)) out.add(pos);
        }
        // Lowest first. Order within one layer follows the hash set.
        out.sort((a, b) -> Integer.compare(a.getY(), b.getY()));
        return out;
    }

    /** The highest layer of {@code water}: the blocks a pump takes first. */
    protected static List<BlockPos> topLayer(List<BlockPos> water) {
        // An empty list gives an empty layer.
        int top = Integer.MIN_VALUE;
        for (BlockPos p : water) top = Math.max(top, p.getY());
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : water) if (p.getY() == top) out.add(p);
        return out;
    }

    /** Take the water out of one block: water to air, a waterlogged block dried. */
    protected void dry(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Checked before the fluid test, because a waterlogged block also reports water. Otherwise
        // the block itself would become air.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            level.setBlock(pos, state.setValue(BlockStateProperties.WATERLOGGED, false), Block.UPDATE_ALL);
        } else if (state.getFluidState().is(FluidTags.WATER)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    // ---------------------------------------------------------------- gas and power

    /** The gas in the cylinder in the input slot, or null. */
    protected @Nullable BreathingGas gas() {
        return GasItems.gas(slots.stack(0));
    }

    /** Surface litres left in the cylinder. */
    protected double gasLitres() {
        BreathingGas gas = gas();
        return gas == null ? 0.0 : gas.surfaceLitres();
    }

    /** Draw up to {@code litres} surface litres from the cylinder; returns what it gave. */
    protected double takeGas(double litres) {
        BreathingGas gas = gas();
        if (gas == null || litres <= 0) return 0.0;
        double took = Math.min(litres, gas.surfaceLitres());
        // The slot gets a changed copy back through setStack, so its change callback runs.
        var stack = slots.stack(0).copy();
        GasItems.set(stack, gas.breathe(took));
        slots.setStack(0, stack);
        setChanged();
        return took;
    }

    /** Spend {@code joules} from the buffer; false, and nothing spent, when it holds less. */
    protected boolean pay(double joules) {
        // Rounded up to whole mJ: 0.0015 J costs 2 mJ.
        long mj = (long) Math.ceil(joules * 1000.0);
        // mJ per tick times 20 ticks a second gives the draw in mW.
        long perTick = mj * 20L;
        boolean paid = power.spend(mj);
        // Run every tick, so a miss still banks the arriving supply.
        power.run(paid ? perTick : 0);
        return paid;
    }

    /** Hold the room's environment: every reading inside goes through {@code held}. */
    protected void holdZone(UnaryOperator<Reading> held) {
        // Any earlier hold goes first, so one controller registers at most one modifier.
        releaseZone();
        if (space == null || level == null) return;
        // The held room is the one scanned now. A later rescan changes nothing here until holdZone
        // runs again.
        Space room = space;
        zone = EnvironmentModifier.of(EnvironmentModifier.Source.TECH,
                EnvironmentModifier.Reach.blocks(level.dimension(), room.min(), room.max()),
                (lvl, pos, reading) -> room.contains(pos) ? held.apply(reading) : reading);
        EnvironmentModifier.register(zone);
    }

    /** Let the room's environment go back to what the world says. */
    protected void releaseZone() {
        if (zone != null) {
            EnvironmentModifier.unregister(zone);
            zone = null;
        }
    }

    /** Whether the room's environment is being held. */
    protected boolean holding() {
        return zone != null;
    }

    // ---------------------------------------------------------------- ticking

    public void serverTick(ServerLevel level, BlockState state) {
        Hulls.track(this);
        // The countdown ends in a fresh scan this same tick.
        if (rescanIn > 0 && --rescanIn == 0) space = null;
        if (space == null) {
            space = scan(level);
            // Each kind sees the new room before its work runs.
            scanned();
        }
        work(level);
        boolean lit = power.supplied() && sealProblem() == null;
        // The state is written only when LIT changes, so no block update is sent every tick.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    @Override
    public void setRemoved() {
        // Otherwise the room's environment would stay held after the controller is gone.
        releaseZone();
        Hulls.untrack(this);
        super.setRemoved();
    }

    // ---------------------------------------------------------------- the computer bus

    /** The readouts every controller gives its computer. */
    protected Map<String, Object> commonStatus() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status.key());
        m.put("sealed", space != null && space.sealed());
        m.put("volume", space == null ? 0.0 : (double) space.volume());
        m.put("inside_atm", insideAtm());
        m.put("outside_atm", outsideAtm());
        m.put("rated_atm", ratedAtm);
        m.put("gas_l", gasLitres());
        m.put("watts", power.powerMilliwatts() / 1000.0);
        m.put("stored_j", power.storedMillijoules() / 1000.0);
        return m;
    }

    /** A call argument as a number; a computer passes numbers, or text that reads as one. */
    protected static double number(Object value, String what) {
        if (value instanceof Number n) return n.doubleValue();
        try {
            // Numbers sent as text, such as " 3.5 ", are read too. A null becomes "null" and
            // fails.
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new DeviceException(what + " must be a number");
        }
    }

    @Override
    public DeviceInfo info() {
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, kind().deviceKind(), label);
    }

    @Override
    public String rename(String name) {
        if (!(level instanceof ServerLevel server)) throw new DeviceException("the controller is not in a world");
        String set = NetworkNames.set(server, worldPosition, name);
        // When setting the name gives back null, the current label is reported instead.
        return set == null ? info().label() : set;
    }

    // ---------------------------------------------------------------- the screen

    /** Indices follow {@link HullControllerMenu}'s constants: STATUS first, the four extras last. */
    private final ContainerData data = extras(new MachineData()
            .add(() -> status.ordinal())
            .add(() -> clamp(power().powerMilliwatts() / 100))
            .add(() -> clamp(power().storedMillijoules() / 1000))
            .add(() -> clamp(power().capacityMillijoules() / 1000))
            .flag(() -> power().supplied())
            .add(() -> space == null ? 0 : space.volume())
            .add(() -> clamp(Math.round(ratedAtm * 10)))
            .add(() -> clamp(Math.round(outsideAtm() * 100)))
            .add(() -> clamp(Math.round(insideAtm() * 100)))
            .add(() -> clamp(Math.round(gasLitres()))));

    private MachineData extras(MachineData data) {
        // One slot per index from EXTRA up to DATA_COUNT, so extra(i) is asked for i from 0 up to
        // DATA_COUNT − EXTRA − 1.
        for (int i = 0; i < HullControllerMenu.DATA_COUNT - HullControllerMenu.EXTRA; i++) {
            int n = i;
            data.add(() -> clamp(Math.round(extra(n))));
        }
        return data;
    }

    private static int clamp(long value) {
        // Values past the int range are pinned to its ends, not wrapped.
        return Math.clamp(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new HullControllerMenu(id, inv, kind(), slots, data, worldPosition);
    }

    // ---------------------------------------------------------------- saving

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        slots.serialize(out);
        power.save(out);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        slots.deserialize(in);
        power.load(in);
        deviceId = DeviceIds.load(in, deviceId);
        // The room is not saved. The first tick after loading scans again.
        space = null;
    }
}
