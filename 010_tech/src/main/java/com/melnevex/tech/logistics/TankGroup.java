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
 * Contiguous tanks sharing a storage pool: the blocks stay distinct, but the system behaves
 * as a single volume and draws idle power for every member block.
 */
public final class TankGroup {
    /** Idle draw per member block. */
    public static final long IDLE_MILLIWATTS_PER_BLOCK = 250;

    private static final int CHARGE_MILLIAMPS = 100;

    /**
     * Weak keys let a group drop out once its Grid is no longer referenced, so a rebuilt grid gets
     * a fresh group with a fresh buffer.
     */
    private static final Map<Grid, TankGroup> GROUPS = new WeakHashMap<>();

    private final long gridId;
    private final List<BlockPos> members = new ArrayList<>();
    private final EnergyBuffer energy;
    private long lastTick = Long.MIN_VALUE;
    private boolean online;
    private int feeders;

    private TankGroup(Grid grid) {
        this.gridId = grid.id();
        for (LongIterator it = grid.nodes().iterator(); it.hasNext(); ) {
            members.add(BlockPos.of(it.nextLong()));
        }
        // Sorting makes iteration order independent of the grid's node order, so "first loaded
        // member" lookups are stable.
        members.sort(Vec3i::compareTo); // canonical order
        // The buffer holds 2,000 per member and never has zero capacity; an empty grid still gets
        // 2,000.
        energy = new EnergyBuffer(Math.max(1, members.size()) * 2_000L); // reserve per block
    }

    /** The live group for {@code pos}'s item-tank assembly — null if it isn't on one (yet). */
    public static @Nullable TankGroup of(ServerLevel level, BlockPos pos) {
        return of(level, LogisticsGrids.ITEM_TANKS, pos);
    }

    /** As {@link #of(ServerLevel, BlockPos)} but for the fluid-tank assembly. */
    public static @Nullable TankGroup fluidAt(ServerLevel level, BlockPos pos) {
        return of(level, LogisticsGrids.FLUID_TANKS, pos);
    }

    private static @Nullable TankGroup of(ServerLevel level, GridKind kind, BlockPos pos) {
        Grid grid = GridManager.of(level).get(kind, pos);
        return grid == null ? null : GROUPS.computeIfAbsent(grid, TankGroup::new);
    }

    public long id() {
        return gridId;
    }

    public int size() {
        return members.size();
    }

    public boolean online() {
        return online;
    }

    /** Members that supplied power on the last tick. */
    public int feeders() {
        return feeders;
    }

    public long drawMilliwatts() {
        return (long) members.size() * IDLE_MILLIWATTS_PER_BLOCK;
    }

    public long storedMillijoules() {
        return energy.storedMillijoules();
    }

    /** Member positions in canonical order. Unloaded members still count on the total. */
    public List<BlockPos> members() {
        return members;
    }

    /** Once per server tick: gather supplies, settle idle draw, push the on/off state. */
    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Several members may call tick in one game tick; only the first settles, so supply is not
        // drained or draw charged twice.
        if (lastTick == now) {
            return;
        }
        lastTick = now;

        long in = 0;
        int fed = 0;
        for (BlockPos pos : members) {
            // Unloaded members contribute no supply but still count towards the draw.
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof TankMember tank) {
                long supplied = tank.takeSupply();
                if (supplied > 0) {
                    in += supplied;
                    fed++;
                }
            }
        }
        feeders = fed;

        // If settling the full draw fails, the incoming supply still charges the buffer and the
        // group goes offline.
        boolean paid = energy.settlePower(in, drawMilliwatts(), 1);
        if (!paid) {
            energy.receivePower(in, 1); // underpowered: the supply charges what it can
        }
        boolean nowOnline = paid;
        // Members are told only on a change of state, and only loaded ones; one loaded later keeps
        // its old display until the next change.
        if (nowOnline != online) {
            online = nowOnline;
            for (BlockPos pos : members) {
                if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof TankMember tank) {
                    tank.showOnline(online);
                }
            }
        }
    }

    /** Milliamps any one feeder should draw this tick: idle draw plus charging, split over feeders. */
    public int requestedMilliamps(int sourceMillivolts) {
        // Charging adds 100 mA at the source voltage while the buffer isn't full. At 1,000 mV with
        // 4 blocks: 1,000 + 100 = 1,100 mW, so 1,100 mA in total, or 275 mA each with 4 feeders.
        long demand = drawMilliwatts() + (energy.isFull()
                ? 0 : (long) CHARGE_MILLIAMPS * Math.max(1, sourceMillivolts) / 1_000);
        long ma = demand * 1_000 / Math.max(1, sourceMillivolts);
        // The result is at least 1 mA, and with no feeders the whole demand goes to one caller.
        return (int) Math.max(1, ma / Math.max(1, feeders));
    }

    /** The group's item storage as one pool, or empty while underpowered. */
    public ResourceHandler<ItemResource> items(ServerLevel level) {
        if (!online) {
            return EmptyResourceHandler.instance();
        }
        List<ResourceHandler<ItemResource>> parts = new ArrayList<>();
        for (BlockPos pos : members) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof ItemTankBlockEntity tank) {
                parts.add(tank.storage());
            }
        }
        // With no loaded member an empty handler is returned instead of a combined handler over
        // nothing.
        return parts.isEmpty() ? EmptyResourceHandler.instance() : new CombinedResourceHandler<>(parts);
    }

    /** The group's fluid storage as one pool, or empty while underpowered. */
    public ResourceHandler<FluidResource> fluids(ServerLevel level) {
        return online ? contents(level) : EmptyResourceHandler.instance();
    }

    /** The same pool without the power gate, wrapped as a single-fluid handler. */
    public ResourceHandler<FluidResource> contents(ServerLevel level) {
        // This skips the online check, so callers get the contents even while the group is
        // underpowered.
        List<ResourceHandler<FluidResource>> parts = new ArrayList<>();
        for (BlockPos pos : members) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof FluidTankBlockEntity tank) {
                parts.add(tank.storage());
            }
        }
        return parts.isEmpty() ? EmptyResourceHandler.instance()
                : new OneFluidHandler(new CombinedResourceHandler<>(parts));
    }

    /** The fluid of the first loaded, non-empty member, or empty. */
    public FluidResource fluid(ServerLevel level) {
        for (BlockPos pos : members) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof FluidTankBlockEntity tank
                    && !tank.storage().fluid().isEmpty()) {
                return tank.storage().fluid();
            }
        }
        return FluidResource.EMPTY;
    }

    /** {capacity, used} summed over loaded members, clamped to int. */
    public int[] capacityAndUsed(ServerLevel level) {
        long capacity = 0;
        long used = 0;
        for (BlockPos pos : members) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof TankMember tank) {
                capacity += tank.capacity();
                used += tank.used();
            }
        }
        // Sums are kept as long and clamped, so large groups report Integer.MAX_VALUE instead of
        // wrapping negative.
        return new int[]{(int) Math.min(Integer.MAX_VALUE, capacity), (int) Math.min(Integer.MAX_VALUE, used)};
    }
}
