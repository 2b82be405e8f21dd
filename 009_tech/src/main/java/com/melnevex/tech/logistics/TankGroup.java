package com.melnevex.tech.logistics;

import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.grid.GridKind;
import com.melnevex.tech.grid.GridManager;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.transfer.CombinedResourceHandler;
import net.neoforged.neoforge.transfer.EmptyResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * The union of one tank grid's members — many boxes, one container as far as power and I/O care.
 *
 * <p>Every tick the group collects what its members took from their supplies and pays its idle
 * draw from a shared buffer. A group that cannot pay goes offline: its item and fluid handlers
 * then present empty until power returns ({@code online}).
 */
public final class TankGroup {
    /** The steady upkeep every member pulls each tick, whatever it contains. */
    public static final long IDLE_MILLIWATTS_PER_BLOCK = 250;

    // Charge current asked for while the reserve is not full.
    private static final int CHARGE_MILLIAMPS = 100;

    /**
     * Weak keys let a group be collected once its Grid is no longer referenced, for instance after
     * the grid is rebuilt; a fresh group then starts offline with an empty reserve.
     */
    private static final Map<Grid, TankGroup> GROUPS = new WeakHashMap<>();

    // Only the id is kept: a strong reference to the Grid key would keep its weak entry alive.
    private final long id;
    private final List<BlockPos> members = new ArrayList<>();
    private final EnergyBuffer energy;
    /**
     * Starts at MIN_VALUE so the first tick is never mistaken for a repeat.
     */
    private long lastTick = Long.MIN_VALUE;
    private boolean online;
    private int feeders;

    /**
     * Members are copied once, so a group that outlives a change to its grid keeps its old member
     * list.
     */
    private TankGroup(Grid grid) {
        this.id = grid.id();
        LongIterator it = grid.nodes().iterator();
        while (it.hasNext()) {
            members.add(BlockPos.of(it.nextLong()));
        }
        // Grid iteration order is unspecified; keep members in a stable order.
        members.sort(Vec3i::compareTo);
        // Reserve scales with the member count.
        energy = new EnergyBuffer(Math.max(1, members.size()) * 2000L);
    }

    /** The group an item-tank member belongs to (null while its grid is unloaded). */
    public static @Nullable TankGroup of(ServerLevel level, BlockPos pos) {
        return of(level, LogisticsGrids.ITEM_TANKS, pos);
    }

    /** The group a fluid-tank member belongs to. */
    public static @Nullable TankGroup fluidAt(ServerLevel level, BlockPos pos) {
        return of(level, LogisticsGrids.FLUID_TANKS, pos);
    }

    private static @Nullable TankGroup of(ServerLevel level, GridKind kind, BlockPos pos) {
        var grid = GridManager.of(level).get(kind, pos);
        // One group per grid; every member position on the same grid shares the same instance and
        // reserve.
        return grid == null ? null : GROUPS.computeIfAbsent(grid, TankGroup::new);
    }

    public long id() {
        return id;
    }

    public int size() {
        return members.size();
    }

    public boolean online() {
        return online;
    }

    public int feeders() {
        return feeders;
    }

    public long drawMilliwatts() {
        return members.size() * IDLE_MILLIWATTS_PER_BLOCK;
    }

    /** Live power reserve. */
    public long storedMillijoules() {
        return energy.storedMillijoules();
    }

    public List<BlockPos> members() {
        return members;
    }

    /** Once per game tick: settle upkeep, count feeder pulls, sync the lamps. */
    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Several members may each call tick in the same game tick; only the first call settles,
        // so upkeep is charged once.
        if (lastTick == now) return;
        lastTick = now;

        long in = 0;
        int fed = 0;
        for (BlockPos pos : members) {
            // Unloaded members are skipped and contribute no supply, yet drawMilliwatts still
            // charges for them.
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof TankMember tank) {
                long mw = tank.takeSupply();
                if (mw > 0) {
                    in += mw;
                    fed++;
                }
            }
        }
        this.feeders = fed;

        // Pay the steady draw from what arrived and the reserve.
        boolean paid = energy.settlePower(in, drawMilliwatts(), 1);
        // A failed settlement is assumed to leave the reserve unchanged; the arriving power is
        // then banked so the group can build charge and come back online.
        if (!paid) energy.receivePower(in, 1); // unpaid: what arrived still goes into the reserve
        boolean nowOnline = paid;
        // Lamps are touched only when the state flips, not every tick.
        if (nowOnline != online) {
            online = nowOnline;
            for (BlockPos pos : members) {
                if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof TankMember tank) {
                    tank.showOnline(online);
                }
            }
        }
    }

    // ---------- power negotiation ----------

    /** Current ask: upkeep plus charge top-up while not full. */
    public int requestedMilliamps(int sourceMillivolts) {
        // Example: 3 members at 5000 mV with the reserve not full give 750 + 100*5000/1000 = 1250
        // mW, which is 250 mA in total.
        long mw = drawMilliwatts() + (energy.isFull()
                ? 0 : (long) CHARGE_MILLIAMPS * Math.max(1, sourceMillivolts) / 1000);
        // Each feeder asks for an equal share of the total.
        long ma = mw * 1000 / Math.max(1, sourceMillivolts);
        // With 2 feeders each asks 125 mA. With 0 feeders the whole ask goes to whoever asks, and
        // the result is never below 1 mA.
        return (int) Math.max(1, ma / Math.max(1, feeders));
    }

    // ---------- capability views (member block entities sum behind them) ----------

    /** Items in/out across the whole group. */
    public ResourceHandler<ItemResource> items(ServerLevel level) {
        // An offline group shows nothing to pipes, though its contents are still held.
        if (!online) return EmptyResourceHandler.instance();
        List<ResourceHandler<ItemResource>> parts = new ArrayList<>();
        for (BlockPos pos : members) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof ItemTankBlockEntity tank) {
                parts.add(tank.storage());
            }
        }
        // The parts follow the sorted member order, so slot indices stay stable from one call to
        // the next.
        return parts.isEmpty() ? EmptyResourceHandler.instance() : new CombinedResourceHandler<>(parts);
    }

    /** Fluids through the group's one tank — same energy gate as items. */
    public ResourceHandler<FluidResource> fluids(ServerLevel level) {
        return online ? contents(level) : EmptyResourceHandler.instance();
    }

    /** The contents themselves, online or not. */
    public ResourceHandler<FluidResource> contents(ServerLevel level) {
        List<ResourceHandler<FluidResource>> parts = new ArrayList<>();
        for (BlockPos pos : members) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof FluidTankBlockEntity tank) {
                parts.add(tank.storage());
            }
        }
        // Wrapping in OneFluidHandler enforces the one-fluid-per-group rule across all members.
        return parts.isEmpty() ? EmptyResourceHandler.instance() : new OneFluidHandler(new CombinedResourceHandler<>(parts));
    }

    /** The group's single fluid (empty when nothing is stored). */
    public net.neoforged.neoforge.transfer.fluid.FluidResource fluid(ServerLevel level) {
        for (BlockPos pos : members) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof FluidTankBlockEntity tank
                    && !tank.storage().fluid().isEmpty()) {
                return tank.storage().fluid();
            }
        }
        return net.neoforged.neoforge.transfer.fluid.FluidResource.EMPTY;
    }

    /** Aggregate {capacity, used} over the loaded members. */
    public int[] capacityAndUsed(ServerLevel level) {
        long capacity = 0;
        long used = 0;
        for (BlockPos pos : members) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof TankMember tank) {
                capacity += tank.capacity();
                used += tank.used();
            }
        }
        // Totals are clamped to Integer.MAX_VALUE rather than allowed to wrap to a negative value.
        return new int[]{(int) Math.min(Integer.MAX_VALUE, capacity), (int) Math.min(Integer.MAX_VALUE, used)};
    }
}
