/*
 * Gives a lab or frame its slots, its energy buffer and a supply window that every grid delivery
 * is written into, while the subclass's own tick counts the window down and draws from the buffer.
 * The power readings come from the window and from the draw the subclass sets each tick.
 */
package com.melnevex.tech.electronics;

import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.electricity.SupplyWindow;
import com.melnevex.tech.machine.base.SlotContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * What the electronics lab and the electronics frame share: their slots, and a store of energy
 * charged from the supply the grid delivers, with the readings the power views show.
 */
public abstract class ElectronicsMachineBlockEntity extends BlockEntity
        implements SlotContainer, MenuProvider, ElectricLoad, MachinePowerInfo {

    /**
     * A delivered supply stays usable for 12 countdowns after it arrives.
     */
    private static final int SUPPLY_WINDOW_TICKS = 12;

    protected final NonNullList<ItemStack> items;
    protected final EnergyBuffer energy;
    protected final SupplyWindow supply = new SupplyWindow(SUPPLY_WINDOW_TICKS);
    /**
     * Set by the subclass each tick and reported as the machine's power draw.
     */
    protected long drawMw;

    protected ElectronicsMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int slots, long capacityMj) {
        super(type, pos, state);
        this.items = NonNullList.withSize(slots, ItemStack.EMPTY);
        this.energy = new EnergyBuffer(capacityMj);
    }

    @Override
    public NonNullList<ItemStack> items() {
        return items;
    }

    @Override
    public void acceptElectricity(ElectricSupply given) {
        // A supply with no volts or no amps leaves the window as it was.
        supply.accept(given);
    }

    /**
     * Voltage and current read 0 once the window has closed.
     */
    @Override public int supplyMillivolts() { return supply.millivolts(); }
    @Override public int currentMilliamps() { return supply.milliamps(); }
    @Override public long powerMilliwatts() { return drawMw; }
    @Override public long storedMillijoules() { return energy.storedMillijoules(); }
    @Override public long capacityMillijoules() { return energy.capacityMillijoules(); }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
        // Only the stored energy is saved, not the supply window, so after a load the window
        // starts closed.
        out.putLong("Energy", energy.storedMillijoules());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Clearing first means any slot missing from the save ends up empty.
        items.clear();
        ContainerHelper.loadAllItems(in, items);
        // A save without an energy value loads with an empty buffer.
        energy.setStoredMillijoules(in.getLongOr("Energy", 0L));
    }
}
