/*
 * Each server tick the pump first tops up its tank by up to 20 mB when water touches it, then
 * walks the block entities its pipes reach and hands water to boilers, through their own water
 * tank, and to balance heads, through acceptWater, until the tank runs dry. The same tick then
 * rebuilds the status, the setup bits and the lit flag that the menu data and the block state
 * show. Only the tank is saved; moved, setup and status are rebuilt on the next tick.
 */
package com.melnevex.tech.steam;

import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.Reach;
import com.melnevex.tech.travel.waterlift.BalanceHeadBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

/**
 * The water pump: stands on water and draws from it into its tank, then pushes the water down its
 * pipes into boilers and balance heads. It reports the height of the water it draws from, which
 * decides whether a balance head counts its water as natural head.
 */
public final class WaterPumpBlockEntity extends BlockEntity implements MenuProvider, SteamMachineBlock.Machine {
    public static final int CAPACITY = 2_000;
    /** Water drawn per tick, mB. */
    public static final int PUMP_PER_TICK = 20;

    public enum Status { PUMPING, NO_WATER, FULL }

    /**
     * Only fluid that is the same as water gets in; pipes cannot insert (false) but may extract
     * (true), and each change marks the block entity dirty through setChanged.
     */
    private final SteamTank water = new SteamTank(CAPACITY, fluid -> fluid.isSame(Fluids.WATER), false, true,
            this::setChanged);
    /**
     * Millibuckets handed out during the current tick only; serverTick zeroes it first.
     */
    private int moved;
    private int setup;
    private Status status = Status.NO_WATER;

    /**
     * Eight values, in this order: status ordinal, three zeros, tank amount, the tick's transfer
     * times 20 (20 mB moved reads 400), 100 while pumping else 0, and the setup bits.
     */
    public final MachineData data = new MachineData().add(() -> status.ordinal()).add(() -> 0).add(() -> 0)
            .add(() -> 0).add(water::amount).add(() -> moved * 20).add(() -> status == Status.PUMPING ? 100 : 0)
            .add(() -> setup);

    public WaterPumpBlockEntity(BlockPos pos, BlockState state) {
        super(SteamContent.PUMP_ENTITY.get(), pos, state);
    }

    /** The water block the pump draws from: below it, else beside it; null when it stands dry. */
    public @Nullable BlockPos source() {
        if (level == null) return null;
        // Below is checked first and wins even if a side is also wet; the block above is never
        // checked.
        if (level.getFluidState(worldPosition.below()).is(FluidTags.WATER)) return worldPosition.below();
        // Sides are tried in Direction.Plane.HORIZONTAL order, and the first wet one is returned.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (level.getFluidState(worldPosition.relative(d)).is(FluidTags.WATER)) return worldPosition.relative(d);
        }
        return null;
    }

    /** The Y of the water the pump draws from; {@link Integer#MIN_VALUE} when dry. */
    public int waterY() {
        BlockPos from = source();
        // The sentinel is lower than any real block Y.
        return from == null ? Integer.MIN_VALUE : from.getY();
    }

    /** Pipes drain the tank from any side. */
    public ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
        // Every side, null included, gets the same tank, so the tank's own flags alone decide that
        // pipes can drain but not fill it.
        return water;
    }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        moved = 0;
        boolean wet = source() != null;
        // fill bypasses the insertable flag, so the pump can fill its own tank; it is capped by
        // space, e.g. with 1,990 mB held only 10 go in.
        if (wet) water.fill(Fluids.WATER, PUMP_PER_TICK);
        var reached = Reach.byPipe(level, worldPosition);
        // The order of the reach list decides who is served first; once the tank empties, later
        // receivers get nothing.
        for (BlockEntity be : reached) {
            if (water.amount() == 0) break;
            int given = 0;
            if (be instanceof BoilerBlockEntity boiler) {
                // The whole tank is offered; the boiler takes what fits and take(given) removes
                // exactly that.
                given = boiler.water().fill(Fluids.WATER, water.amount());
            } else if (be instanceof BalanceHeadBlockEntity head) {
                given = head.acceptWater(level, water.amount());
            }
            // take clamps to the amount held, so the tank cannot go negative; other block entity
            // types leave given at 0 and take(0) changes nothing.
            moved += water.take(given);
        }
        setup = Reach.bits(wet, !reached.isEmpty(), moved > 0);
        // NO_WATER only when dry and empty; otherwise PUMPING if water moved or there is room,
        // e.g. a dry pump holding 500 mB with no receivers reads PUMPING, and FULL only when the
        // tank is full and nothing moved.
        status = !wet && water.amount() == 0 ? Status.NO_WATER : moved > 0 || water.space() > 0 ? Status.PUMPING
                : Status.FULL;
        boolean lit = moved > 0;
        // The block is set only when LIT differs, so a steady pump causes no block update each
        // tick.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new SteamMenu(SteamContent.PUMP_MENU.get(), id, data,
                ContainerLevelAccess.create(inv.player.level(), worldPosition));
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Key "water" writes water_mb, plus water_fluid when not empty; load clamps the amount to
        // capacity and empties the tank if the fluid is not water.
        water.save(out, "water");
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        water.load(in, "water");
    }
}
