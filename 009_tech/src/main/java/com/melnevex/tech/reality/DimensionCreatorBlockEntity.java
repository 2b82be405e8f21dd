/*
 * Makes a new world once its energy has been charged. A computer sets the target through
 * call("set"), and call("create") checks the core, the size and the name before charging begins.
 * Each server tick then draws power and adds it to chargedMj in millijoules; when the charge
 * reaches cost(size), converted from joules, make hands a request to WorldMaker. The core slot
 * caps the size and gives the tier, and the menu reads the state through the data suppliers. The
 * target, the charge and the world count are saved with the core.
 */
package com.melnevex.tech.reality;

import com.melnevex.core.world.WorldMaker;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.machine.base.MachineSlots;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The dimension creator: a computer sets the world it should make (name, size, terrain, climate,
 * ocean) and starts it; the creator then charges the world's energy ({@link #cost}) from its
 * supply and, once charged, has the server's {@link WorldMaker} make the world. The world core in
 * its slot caps the size.
 */
public final class DimensionCreatorBlockEntity extends RealityMachineBlockEntity {

    /** What the creator is doing. */
    public enum Status { NO_CORE, IDLE, CHARGING, NO_POWER, BLOCKED }

    /** Energy a world of size 1 takes, in joules; it grows with the size. */
    public static final long JOULES_PER_SIZE = 20_000;
    /**
     * Storage capacity in millijoules, passed to MachinePower together with CHARGE_MA.
     */
    public static final long CAPACITY_MJ = 40_000_000;
    public static final int CHARGE_MA = 4_000;
    /** What charging draws, in milliwatts. */
    public static final long CHARGE_MW = 90_000;

    /**
     * One upgrade slot that takes only a WorldCoreItem; any change marks the entity for saving.
     */
    private final MachineSlots core = new MachineSlots(this::setChanged, MachineSlots.Role.UPGRADE)
            .filter(0, stack -> stack.getItem() instanceof WorldCoreItem);
    /**
     * serverTick rewrites this each tick, so BLOCKED set by make lasts until the next tick turns
     * it to IDLE; problem is what keeps the reason.
     */
    private Status status = Status.NO_CORE;
    /**
     * Must not be empty for create to start.
     */
    private String name = "";
    private int size = 1;
    /**
     * terrain and climate index DimensionCreatorRules' lists; ocean is clamped to 0 to 255 by set.
     */
    private int terrain = 1, climate = 0, ocean = 63;
    private boolean charging;
    /**
     * The charge gathered so far, in millijoules.
     */
    private long chargedMj;
    /**
     * The last failure, cleared by create and by a successful make.
     */
    private String problem = "";
    private int worlds;

    /**
     * Order fixes the menu's indices. Stored energy and capacity are read in joules, cost and
     * charge in kilojoules, and power in tenths of a watt. The last entry packs flags: 1 core
     * present, 2 supply connected, 4 name set; a named creator with a core but no supply reads 5.
     */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .clamped(() -> power.storedMillijoules() / 1000)
            .clamped(() -> power.capacityMillijoules() / 1000)
            .flag(power::supplied)
            .add(this::maxSize)
            .add(() -> size)
            .add(() -> terrain)
            .add(() -> climate)
            .add(() -> ocean)
            .clamped(() -> cost(size) / 1000)
            .clamped(() -> chargedMj / 1_000_000)
            .clamped(() -> power.powerMilliwatts() / 100)
            .flag(() -> charging)
            .add(() -> worlds)
            .add(this::tier)
            .add(() -> (maxSize() > 0 ? 1 : 0) | (power.supplied() ? 2 : 0) | (!name.isEmpty() ? 4 : 0));

    public DimensionCreatorBlockEntity(BlockPos pos, BlockState state) {
        super(RealityContent.CREATOR_ENTITY.get(), pos, state, new MachinePower(CAPACITY_MJ, CHARGE_MA), "dimension_creator", "Dimension creator");
    }

    /** The energy a world of {@code size} takes, in joules. */
    public static long cost(int size) {
        // A size below 1 is charged as 1; size 5 costs 100,000 J.
        return JOULES_PER_SIZE * Math.max(1, size);
    }

    private int tier() {
        ItemStack s = core.stack(0);
        // 0 without a world core.
        return s.getItem() instanceof WorldCoreItem item ? item.tier() : 0;
    }

    private int maxSize() {
        ItemStack s = core.stack(0);
        return s.getItem() instanceof WorldCoreItem item ? item.maxSize() : 0;
    }

    public MachineSlots core() {
        return core;
    }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        // Without a core, charging stops and the supply runs at zero draw.
        if (maxSize() == 0) {
            status = Status.NO_CORE;
            charging = false;
            power.run(0);
        } else if (!charging) {
            status = Status.IDLE;
            power.run(0);
        } else if (!power.run(CHARGE_MW)) {
            status = Status.NO_POWER;
        } else {
            status = Status.CHARGING;
            // At 20 ticks per second, 90,000 mW gives 4,500 mJ per tick; size 1 needs 20,000,000
            // mJ, so it is made after 4,445 ticks.
            chargedMj += CHARGE_MW / 20;
            // cost is in joules and the charge in millijoules, hence the factor of 1000.
            if (chargedMj >= cost(size) * 1000) make(level);
        }
        showLit(level, state, status == Status.CHARGING);
    }

    /** The charge is full: the world is made now, or the reason it could not be stays as the problem. */
    private void make(ServerLevel level) {
        // The charge is used up before the attempt, so after a failure a new create must charge
        // again from zero.
        charging = false;
        chargedMj = 0;
        var maker = WorldMaker.get();
        if (maker.isEmpty()) {
            status = Status.BLOCKED;
            problem = "this server cannot make worlds";
            return;
        }
        // Terrain and climate go in as entries from DimensionCreatorRules' lists; the seed is the
        // level seed XORed with the name's hash, so one name on one server always gives the same
        // seed.
        WorldMaker.Request request = new WorldMaker.Request(name, size, DimensionCreatorRules.at(DimensionCreatorRules.TERRAINS, terrain),
                DimensionCreatorRules.at(DimensionCreatorRules.CLIMATES, climate), ocean, level.getSeed() ^ name.hashCode());
        WorldMaker.Result<WorldMaker.World> result = maker.get().create(level.getServer(), request);
        if (result.ok()) {
            // After success the status stays CHARGING until the next tick sets IDLE.
            worlds++;
            problem = "";
        } else {
            status = Status.BLOCKED;
            problem = result.problem();
        }
        setChanged();
    }

    // ---- device ---------------------------------------------------------------------------------

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "What it is doing, the world it is set to make and the charge."),
                OpSpec.of("set", "set(name, size, terrain, climate, ocean): the world to make."),
                OpSpec.of("create", "Start charging; the world is made when the charge is full."),
                OpSpec.of("cancel", "Stop charging; the charge is lost."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                // charged is the fraction done: 10,000,000 mJ of a 20,000 J world reads 0.5;
                // Math.max keeps the divisor at least 1.
                Map<String, Object> out = status(status);
                out.put("name", name);
                out.put("size", size);
                out.put("max_size", maxSize());
                out.put("terrain", DimensionCreatorRules.at(DimensionCreatorRules.TERRAINS, terrain));
                out.put("climate", DimensionCreatorRules.at(DimensionCreatorRules.CLIMATES, climate));
                out.put("ocean", ocean);
                out.put("charged", (double) chargedMj / Math.max(1, cost(size) * 1000));
                out.put("problem", problem);
                yield out;
            }
            case "set" -> {
                // The target cannot change while charging.
                if (charging) throw new DeviceException("the creator is charging; cancel first");
                // Arguments are positional and trailing ones may be left out: set("Moon", 3)
                // changes only the name and size.
                if (!args.isEmpty()) name = DimensionCreatorRules.name(String.valueOf(args.get(0)));
                // The size has no upper limit here; create compares it with the core's maxSize.
                if (args.size() > 1) size = Math.max(1, DimensionCreatorRules.number(args.get(1)));
                if (args.size() > 2) terrain = DimensionCreatorRules.index(DimensionCreatorRules.TERRAINS,
                        DimensionCreatorRules.pick(DimensionCreatorRules.TERRAINS, args.get(2), "terrain"));
                if (args.size() > 3) climate = DimensionCreatorRules.index(DimensionCreatorRules.CLIMATES,
                        DimensionCreatorRules.pick(DimensionCreatorRules.CLIMATES, args.get(3), "climate"));
                // Values outside 0 to 255 are clamped, not refused.
                if (args.size() > 4) ocean = Math.clamp(DimensionCreatorRules.number(args.get(4)), 0, 255);
                setChanged();
                yield true;
            }
            case "create" -> {
                // Checked in order: a core, a size within its limit, then a name.
                if (maxSize() == 0) throw new DeviceException("no world core in the creator");
                if (size > maxSize()) throw new DeviceException("this core holds worlds up to size " + maxSize());
                if (name.isEmpty()) throw new DeviceException("name the world first: set(name, ...)");
                charging = true;
                chargedMj = 0;
                problem = "";
                setChanged();
                // The caller gets the energy needed, in joules.
                yield cost(size);
            }
            case "cancel" -> {
                // Stopping discards the charge gathered so far.
                charging = false;
                chargedMj = 0;
                yield true;
            }
            // Unknown ops throw the error made by noSuchOp.
            default -> throw noSuchOp(op);
        };
    }

    // ---- menu and saving -------------------------------------------------------------------------

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The menu works on the core slot and the live data.
        return new DimensionCreatorMenu(id, inventory, core, data, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        core.serialize(out);
        out.putString("WorldName", name);
        out.putInt("Size", size);
        out.putInt("Terrain", terrain);
        out.putInt("Climate", climate);
        out.putInt("Ocean", ocean);
        out.putBoolean("Charging", charging);
        // Charging and its progress are saved, so charging goes on after a reload.
        out.putLong("Charged", chargedMj);
        out.putInt("Worlds", worlds);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        core.deserialize(in);
        name = in.getStringOr("WorldName", "");
        // A saved size below 1 is read as 1, as set and cost require.
        size = Math.max(1, in.getIntOr("Size", 1));
        terrain = in.getIntOr("Terrain", 1);
        climate = in.getIntOr("Climate", 0);
        ocean = in.getIntOr("Ocean", 63);
        charging = in.getBooleanOr("Charging", false);
        chargedMj = Math.max(0, in.getLongOr("Charged", 0));
        worlds = in.getIntOr("Worlds", 0);
    }
}
