/*
 * Turns fuel and water into steam and hands that steam to turbines, one server tick at a time.
 * Each tick it may start burning a new fuel item, boils up to thirty millibuckets from the water
 * tank into the steam tank while the fire lasts, then offers its steam to the turbines its pipes
 * reach. Last, it recomputes the status, the setup bits and the block's lit flag. Both tanks and
 * the fuel slot mark the block entity changed when they change, and only the tanks, the burn
 * counters and the fuel item are saved. Every other field is rebuilt on each tick.
 */
package com.melnevex.tech.steam;

import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.Reach;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

/**
 * The boiler: burns fuel to boil piped-in water into steam, and pushes the steam down its pipes
 * into the turbines there. One millibucket of water makes one of steam.
 */
public final class BoilerBlockEntity extends BlockEntity implements MenuProvider, SteamMachineBlock.Machine {
    public static final int WATER_CAPACITY = 4_000;
    public static final int STEAM_CAPACITY = 4_000;
    /** Water boiled per tick while lit, mB. */
    public static final int BOIL_PER_TICK = 30;

    public enum Status { BOILING, NO_FUEL, NO_WATER, FULL }

    /**
     * Only fluids that are the same as water pass this tank's filter. The tank is also handed
     * setChanged, so the block entity can be marked for saving when the tank changes.
     */
    private final SteamTank water = new SteamTank(WATER_CAPACITY, fluid -> fluid.isSame(Fluids.WATER), true, false,
            this::setChanged);
    private final SteamTank steam = new SteamTank(STEAM_CAPACITY, BoilerBlockEntity::isSteam, false, true,
            this::setChanged);
    /**
     * Edits to the container also mark the block entity changed, so a new or used-up fuel item is
     * saved with the block.
     */
    private final SimpleContainer fuel = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            BoilerBlockEntity.this.setChanged();
        }
    };
    /**
     * Ticks of fire left from the current fuel item. It counts down each tick while it is above
     * zero.
     */
    private int burn;
    /**
     * Full burn time of the current fuel item. It is the divisor for the fire percentage, and zero
     * means no fuel has been lit yet.
     */
    private int burnTotal;
    /**
     * Millibuckets turned into steam during this tick only.
     */
    private int boiled;
    private int setup;
    private Status status = Status.NO_FUEL;

    /**
     * Menu slots in the menu's order: status ordinal, fire left in percent, two unused zeros,
     * steam mB, mB per second, flame 100 or 0, setup bits. For example, burn 800 of 1600 gives 50
     * percent, and 30 mB boiled in a tick shows as 600 mB per second at 20 ticks a second.
     */
    public final MachineData data = new MachineData().add(() -> status.ordinal())
            .add(() -> burnTotal == 0 ? 0 : burn * 100 / burnTotal).add(() -> 0).add(() -> 0)
            .add(steam::amount).add(() -> boiled * 20).add(() -> burn > 0 ? 100 : 0).add(() -> setup);

    public BoilerBlockEntity(BlockPos pos, BlockState state) {
        super(SteamContent.BOILER_ENTITY.get(), pos, state);
    }

    private static boolean isSteam(Fluid fluid) {
        return fluid.isSame(SteamContent.STEAM.get());
    }

    public SteamTank water() {
        return water;
    }

    public SimpleContainer fuel() {
        return fuel;
    }

    public Status status() {
        return status;
    }

    /** Pipes fill the water tank from any side. */
    public ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
        // The side is ignored and the steam tank is never returned here. Steam leaves only through
        // the push to turbines in serverTick.
        return water;
    }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        // Cleared first so the rate and the status reflect this tick alone.
        boiled = 0;
        // A new item is lit only when the old burn has ended and boiling could start at once. With
        // no water or a full steam tank, the fuel stays in its slot.
        if (burn <= 0 && water.amount() > 0 && steam.space() > 0) {
            ItemStack stack = fuel.getItem(0);
            // A burn time of zero means the item is not fuel, and the stack is left alone.
            int ticks = stack.isEmpty() ? 0 : level.fuelValues().burnDuration(stack);
            if (ticks > 0) {
                // The remainder is read before shrinking. It replaces the stack only once the
                // stack is used up.
                ItemStack remainder = stack.getCraftingRemainder();
                stack.shrink(1);
                if (stack.isEmpty()) fuel.setItem(0, remainder);
                // shrink changes the stack in place, which does not go through the container, so
                // the change is reported here.
                fuel.setChanged();
                burn = burnTotal = ticks;
            }
        }
        if (burn > 0) {
            // The fire burns down even in a tick where nothing can boil.
            burn--;
            // Limited by the per-tick rate, the water present and the steam room. For example, 20
            // mB of water with 100 mB of room boils 20.
            int n = Math.min(BOIL_PER_TICK, Math.min(water.amount(), steam.space()));
            if (n > 0) {
                water.take(n);
                // The amount actually accepted by the steam tank is what gets reported.
                boiled = steam.fill(SteamContent.STEAM.get(), n);
            }
        }
        var reached = Reach.byPipe(level, worldPosition);
        // Stops as soon as the steam runs out. Each turbine is offered everything left, and only
        // what it accepted is removed.
        for (BlockEntity be : reached) {
            if (steam.amount() == 0) break;
            if (be instanceof SteamTurbineBlockEntity turbine) {
                int given = turbine.steam().fill(SteamContent.STEAM.get(), steam.amount());
                steam.take(given);
            }
        }
        // Three setup bits: water is present or a pump is reached, a turbine is reached, and the
        // fire is lit.
        setup = Reach.bits(water.amount() > 0 || Reach.any(reached, WaterPumpBlockEntity.class),
                Reach.any(reached, SteamTurbineBlockEntity.class), burn > 0);
        // This is computed after the push, so FULL means the steam tank is still full after the
        // turbines were fed. A lit boiler that boiled nothing is FULL when it has no room,
        // otherwise NO_WATER. An unlit one is NO_WATER, then FULL, then NO_FUEL.
        status = burn > 0 ? (boiled > 0 ? Status.BOILING : steam.space() == 0 ? Status.FULL : Status.NO_WATER)
                : water.amount() == 0 ? Status.NO_WATER : steam.space() == 0 ? Status.FULL : Status.NO_FUEL;
        boolean lit = burn > 0;
        // The block is written only when the flag actually changes, not on every tick.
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
        // The server menu reads the live data list. The level access lets the menu check that the
        // block is still there and the player is still close.
        return new SteamMenu(SteamContent.BOILER_MENU.get(), id, data,
                ContainerLevelAccess.create(inv.player.level(), worldPosition));
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        water.save(out, "water");
        steam.save(out, "steam");
        out.putInt("burn", burn);
        out.putInt("burn_total", burnTotal);
        ItemStack stack = fuel.getItem(0);
        // An empty slot is not stored. Loading treats a missing entry as an empty stack.
        if (!stack.isEmpty()) out.store("fuel", ItemStack.CODEC, stack);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        water.load(in, "water");
        steam.load(in, "steam");
        // Clamps bad saved values so burn is never negative and burnTotal is at least burn. This
        // keeps the percentage at or below 100 and avoids dividing by zero while lit.
        burn = Math.max(0, in.getIntOr("burn", 0));
        burnTotal = Math.max(burn, in.getIntOr("burn_total", 0));
        fuel.setItem(0, in.read("fuel", ItemStack.CODEC).orElse(ItemStack.EMPTY));
    }
}
