package com.melnevex.tech.steam;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSource;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.ElectricityRuntime;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.electricity.SourceNetwork;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.Reach;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

/**
 * The steam turbine: burns steam from its tank into an energy buffer and
 * sources electricity onto the network it owns.
 */
public final class SteamTurbineBlockEntity extends BlockEntity
        implements MenuProvider, Device, ElectricSource, MachinePowerInfo, SteamMachineBlock.Machine {
    /// 24 V source voltage.
    public static final int SOURCE_MV = 24 * 1_000;
    /// 10 A, the most current the port pays out.
    public static final int SOURCE_MAX_MA = 10 * 1_000;
    /// Most steam burned per tick, in millibuckets.
    public static final int STEAM_PER_TICK = 30;
    /// One millibucket of steam is worth 400 mJ.
    public static final int MJ_PER_MB = 400;
    /**
     * Steam tank capacity in millibuckets.
     */
    public static final int STEAM_CAPACITY = 4_000;
    /// Energy buffer capacity in millijoules.
    public static final long ENERGY_CAPACITY_MJ = 48_000L;
    /**
     * Work runs once every this many ticks, so per-cycle amounts are per-tick rates times five.
     */
    static final int CYCLE = 5;

    public enum Status { RUNNING, IDLE, NO_STEAM, WAITING }

    private final SteamTank steam = new SteamTank(STEAM_CAPACITY, fluid -> fluid.isSame(SteamContent.STEAM.get()), true, false, this::setChanged);
    private final EnergyBuffer energy = new EnergyBuffer(ENERGY_CAPACITY_MJ);
    private int deliveredMilliamps;
    private int deliveredMillivolts;
    private int used;
    private int spin;
    private long deliveredMilliwatts;
    private Status status = Status.NO_STEAM;
    /// HUD bits from `Reach`: whether a boiler is piped in, and whether power is going out.
    private int setup;
    /// Identifier on the computer bus; saved with the block.
    private String deviceId = DeviceIds.fresh();

    /// Menu sync fields: status ordinal, power in tenths of a watt, stored and
    /// capacity energy in joules, steam, use rate, spin and setup bits.
    public final MachineData data = new MachineData().add(() -> status.ordinal()).clamped(() -> deliveredMilliwatts / 100)
            .clamped(() -> energy.storedMillijoules() / 1_000).clamped(() -> energy.capacityMillijoules() / 1_000).add(steam::amount).add(() -> used).add(() -> spin).add(() -> setup);

    public SteamTurbineBlockEntity(BlockPos pos, BlockState state) {
        super(SteamContent.TURBINE_ENTITY.get(), pos, state);
    }

    public SteamTank steam() {
        return steam;
    }

    public Status status() {
        return status;
    }

    /// Always reports the 24 V rating.
    @Override
    public int sourceMillivolts() {
        return SOURCE_MV;
    }

    /// The current that the buffered energy and one cycle of steam can pay for.
    @Override
    public int maximumMilliamps() {
        return payableMilliamps(energy.storedMillijoules(), steam.amount());
    }

    /// Enabled while there is steam or buffered energy left.
    @Override
    public boolean sourceEnabled() {
        return steam.amount() > 0 || !energy.isEmpty();
    }

    /// Converts stored energy plus at most one cycle of steam into the current
    /// the source can carry through a cycle, capped at the port rating.
    public static int payableMilliamps(long storedMillijoules, long steamMb) {
        // Energy is counted in milliwatt-ticks (mJ times 20). Steam counts for at most 150 mB, one
        // full cycle, worth 60 000 mJ.
        long milliwattTicks = Math.max(0, storedMillijoules) * 20L
                + Math.clamp(steamMb, 0L, STEAM_PER_TICK * CYCLE) * MJ_PER_MB * 20L;
        // Divides by 24 V times five ticks (120 000), giving the current that lasts one cycle: 48
        // 000 mJ buffered plus 150 mB of steam comes to 2 160 000 mWt, which is 18 000 mA, capped
        // at 10 000.
        return Math.clamp(milliwattTicks * 1_000 / 120_000L, 0, SOURCE_MAX_MA);
    }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        // Each turbine runs on its own phase of the cycle, taken from its position, which spreads
        // turbines across ticks; floorMod keeps the phase in 0..4 for negative position keys.
        if (level.getGameTime() % CYCLE != Math.floorMod(worldPosition.asLong(), CYCLE)) {
            return;
        }

        // Reach bits use last cycle's output, so the power-out bit lags by one cycle.
        setup = Reach.bits(Reach.any(Reach.byPipe(level, worldPosition), BoilerBlockEntity.class), deliveredMilliwatts > 0);
        // Loads and wires from the previous cycle are released before rescanning, so a network
        // that shrank no longer holds stale entries.
        ElectricityRuntime.clearSourceLoads(level, worldPosition);
        ElectricityRuntime.clearSourceWires(level, worldPosition);

        var network = SourceNetwork.scan(level, worldPosition, sourceEnabled());
        // Another source owns this network; stand by.
        if (!network.ownedBy(worldPosition)) {
            deliveredMillivolts = 0;
            deliveredMilliamps = 0;
            deliveredMilliwatts = 0;
            used = 0;
            status = Status.WAITING;
            finish(level, state);
            return;
        }
        // Loads are recorded before driving so clearSourceLoads can release them next cycle or on
        // removal.
        ElectricityRuntime.rememberSourceLoads(level, worldPosition, network.loads().values());
        drive(level, network);
        ElectricityRuntime.sustainWireBackup(level, network.wires());
        finish(level, state);
    }

    /// Clears every load, delivers power when there is demand, and returns the
    /// steam burned this cycle.
    int drive(@Nullable ServerLevel level, SourceNetwork.Network network) {
        // Every load starts the cycle switched off; only those that deliver reaches turn back on.
        for (ElectricLoad load : network.loads().values()) {
            load.acceptElectricity(ElectricSupply.OFF);
        }

        boolean hasDemand = network.hasDemand(SOURCE_MV);
        // Burn steam while something draws power or the buffer has room.
        boolean running = steam.amount() > 0 && (hasDemand || !energy.isFull());
        var d = SourceNetwork.Delivered.NONE;
        // Deliver only when there is demand and either steam or buffered energy to pay for it.
        if (hasDemand && (running || !energy.isEmpty())) {
            d = SourceNetwork.deliver(level, worldPosition, network, SOURCE_MV, maximumMilliamps());
        }
        deliveredMilliamps = d.milliamps();
        deliveredMillivolts = d.millivolts();
        deliveredMilliwatts = d.milliwatts();
        // Output is recomputed from the delivered current at the rated 24 V, not from the reported
        // delivered watts.
        return burn(SOURCE_MV * (long) deliveredMilliamps / 1_000, running);
    }

    /// Burns steam into the buffer to cover this cycle's output and refill it,
    /// then settles the output against the buffer.
    int burn(long outputMilliwatts, boolean running) {
        int took = 0;
        if (running) {
            // Steam for this cycle's output plus whatever the buffer is missing, rounded up.
            long neededMj = outputMilliwatts * CYCLE / 20
                    + (energy.capacityMillijoules() - energy.storedMillijoules());
            long want = (neededMj + MJ_PER_MB - 1) / MJ_PER_MB;
            // Capped by the tank and by 150 mB per cycle, so a large deficit takes several cycles
            // to refill.
            took = steam.take((int) Math.min(want, Math.min(steam.amount(), STEAM_PER_TICK * CYCLE)));
        }
        // Steam energy is spread as a power over the cycle: 150 mB becomes 240 000 mW across five
        // ticks.
        energy.settlePower(took * (long) MJ_PER_MB * 20 / CYCLE, outputMilliwatts, CYCLE);
        // Per-cycle steam scaled to mB per second; 150 mB per cycle shows as 600.
        used = took * 20 / CYCLE;
        // Reports RUNNING whenever steam was taken or power went out, even if only the buffer paid
        // for it.
        status = took <= 0 && outputMilliwatts <= 0 ? (steam.amount() == 0 ? Status.NO_STEAM : Status.IDLE) : Status.RUNNING;
        return took;
    }

    /** Ramps the rotor spin up while running and down otherwise, and keeps the
     * LIT state in step with it. */
    private void finish(ServerLevel level, BlockState state) {
        int target = status == Status.RUNNING ? 100 : 0;
        // Spin rises by 10 and falls by 4 per cycle, so spin-up takes ten cycles and spin-down
        // twenty-five.
        spin = spin < target ? Math.min(target, spin + 10) : Math.max(target, spin - 4);
        boolean lit = spin > 0;
        // The block state is written only when LIT changes, avoiding a block update every cycle.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
        }
        setChanged();
    }

    /** The steam tank, from any side. */
    public ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
        return steam;
    }

    @Override
    public int supplyMillivolts() {
        return deliveredMillivolts;
    }

    @Override
    public int currentMilliamps() {
        return deliveredMilliamps;
    }

    @Override
    public long powerMilliwatts() {
        return deliveredMilliwatts;
    }

    @Override
    public long storedMillijoules() {
        return energy.storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return energy.capacityMillijoules();
    }

    @Override
    public String powerStatus() {
        return status.name().toLowerCase();
    }

    /**
     * Adds the sub-millijoule remainder the buffer holds, so the value is exact in
     * milliwatt-ticks.
     */
    long storedMilliwattTicks() {
        return energy.storedMillijoules() * 20L + energy.incomingRemainder();
    }

    void setStoredMillijoules(long millijoules) {
        energy.setStoredMillijoules(millijoules);
    }

    @Override
    public DeviceInfo info() {
        var fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "steam_turbine", label);
    }

    @Override
    public String rename(String name) {
        if (!(level instanceof ServerLevel server)) {
            throw new DeviceException("the turbine is not in a world");
        }
        String set = NetworkNames.set(server, worldPosition, name);
        // When setting the name returns null, the current label is reported instead.
        return set == null ? info().label() : set;
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(OpSpec.of("status", "{status, watts, steam_mb, steam_mb_per_s, stored_j}: what it is making."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", status.name().toLowerCase());
                m.put("watts", deliveredMilliwatts / 1_000.0);
                m.put("steam_mb", steam.amount());
                m.put("steam_mb_per_s", used);
                m.put("stored_j", energy.storedMillijoules() / 1_000.0);
                yield (Object) m;
            }
            // No argument renames to the empty string.
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the steam turbine has no operation '" + op + "'");
        };
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new SteamMenu(SteamContent.TURBINE_MENU.get(), id, data, ContainerLevelAccess.create(inv.player.level(), worldPosition));
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        steam.save(out, "steam");
        out.putLong("energy_mj", energy.storedMillijoules());
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        steam.load(in, "steam");
        // A missing energy tag loads as an empty buffer.
        energy.setStoredMillijoules(in.getLongOr("energy_mj", 0));
        deviceId = DeviceIds.load(in, deviceId);
    }

    @Override
    public void setRemoved() {
        // Claimed loads and wires are released on removal so the network does not keep this
        // source's entries.
        if (level instanceof ServerLevel server) {
            ElectricityRuntime.clearSourceLoads(server, worldPosition);
            ElectricityRuntime.clearSourceWires(server, worldPosition);
        }
        super.setRemoved();
    }

}
