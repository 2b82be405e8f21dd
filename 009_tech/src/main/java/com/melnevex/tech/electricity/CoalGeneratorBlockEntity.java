/*
 * Runs the coal generator on the server. Each tick it checks whether this position's turn in the
 * CYCLE-tick schedule has come; on that tick it rescans the wire network and, if it owns the
 * network, lights coal, delivers current through SourceNetwork.deliver and settles its energy
 * store. The fuel slot, the remaining burn ticks and the stored energy are shared by the cycle, by
 * the source queries that network scans call, by the menu data and by save and load. The readings
 * of the last delivery are kept in fields for the power-info methods and the menu.
 */
package com.melnevex.tech.electricity;

import com.melnevex.tech.machine.base.FurnaceMachineBlock;
import com.melnevex.tech.machine.base.MachineData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import java.util.Locale;

/**
 * The coal generator: a primary source of 24 V at up to 4 A. Every {@link SourceNetwork#CYCLE}
 * ticks it scans its network; when it owns it and something asks for power, or its store has room,
 * it lights a coal and burns it, generating 96 W. What the loads take beyond the burn comes from its
 * 96 J store, and a surplus goes into the store. With no coal burning it still gives what the store
 * pays for. The numbers are those of the exact model ({@code PowerNet.coalGenerator}).
 */
public final class CoalGeneratorBlockEntity extends BlockEntity implements MenuProvider, ElectricSource, MachinePowerInfo, FurnaceMachineBlock.Ticking {
    /**
     * 24 V at 4 A gives 24 * 4 = 96 W, which is GENERATION_MW, and the store holds 96 J.
     */
    public static final int SOURCE_MV = 24_000;
    public static final int MAX_MA = 4_000;
    public static final long GENERATION_MW = 96_000;
    public static final long CAPACITY_MJ = 96_000;
    public static final int CYCLE = SourceNetwork.CYCLE;
    /** Data entries the menu reads. */
    public static final int DATA_COUNT = 7;

    /**
     * Forwarding setChanged marks the block entity dirty whenever the slot changes, so it gets
     * saved; anything with zero burn ticks is refused.
     */
    private final SimpleContainer fuel = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            CoalGeneratorBlockEntity.this.setChanged();
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return fuelTicks(stack) > 0;
        }
    };
    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY_MJ);
    /** Ticks the coal now burning has left, and what it started with. */
    private int fuelTicks;
    private int fuelTotal;
    private int deliveredMillivolts;
    private int deliveredMilliamps;
    private long deliveredMilliwatts;

    /**
     * The entries must stay in the order CoalGeneratorMenu reads them (indices 0 to 6). Energy and
     * capacity are in whole joules, so capacity reads 96000 / 1000 = 96.
     */
    public final MachineData data = new MachineData()
            .add(() -> fuelTicks)
            .add(() -> fuelTotal)
            .add(() -> deliveredMillivolts)
            .add(() -> deliveredMilliamps)
            .clamped(() -> energy.storedMillijoules() / 1_000)
            .clamped(() -> CAPACITY_MJ / 1_000)
            .flag(() -> fuelTicks > 0);

    public CoalGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(ElectricityContent.GENERATOR_ENTITY.get(), pos, state);
    }

    /** Burn ticks of a fuel: coal and charcoal 1600, a block of coal 16000. */
    public static int fuelTicks(ItemStack stack) {
        // A coal lasts 1600 ticks, which is 1600 / 5 = 320 cycles of burning.
        if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) return 1600;
        if (stack.is(Items.COAL_BLOCK)) return 16000;
        return 0;
    }

    /** Ticks left on the burning coal. */
    public int fuelTicks() {
        return fuelTicks;
    }

    public SimpleContainer fuel() {
        return fuel;
    }

    public void serverTick(ServerLevel level, BlockState state) {
        // floorMod of the packed position spreads generators over the CYCLE ticks and keeps the
        // offset in 0 to 4 even for negative keys. A key of -7, for example, gives 3, so this
        // generator cycles when the game time modulo 5 is 3. The lit state, by contrast, is
        // updated on every tick.
        if (level.getGameTime() % CYCLE == Math.floorMod(worldPosition.asLong(), CYCLE)) cycle(level);
        boolean lit = fuelTicks > 0;
        FurnaceMachineBlock.showLit(level, worldPosition, state, lit);
    }

    private void cycle(ServerLevel level) {
        // Clears what this source recorded in the last cycle before a fresh scan records it again.
        ElectricityRuntime.clearSourceLoads(level, worldPosition);
        ElectricityRuntime.clearSourceWires(level, worldPosition);
        var network = SourceNetwork.scan(level, worldPosition, sourceEnabled());
        // A generator that does not own the network shows zero output, and it neither burns coal
        // nor touches its store this cycle.
        if (!network.ownedBy(worldPosition)) {
            deliveredMillivolts = 0;
            deliveredMilliamps = 0;
            deliveredMilliwatts = 0;
            return;
        }
        ElectricityRuntime.rememberSourceLoads(level, worldPosition, network.loads().values());
        // Every load is first set OFF, so any load that deliver does not supply, or every load
        // when nothing is delivered, ends the cycle unpowered.
        for (ElectricLoad load : network.loads().values()) load.acceptElectricity(ElectricSupply.OFF);
        boolean demand = network.hasDemand(SOURCE_MV);
        // Coal is wanted when something asks for current or the store still has room.
        boolean wants = demand || !energy.isFull();
        // A new coal is lit only once the last has burnt out, and only when it is wanted.
        if (wants && fuelTicks == 0) {
            // Lighting uses up one item from the slot.
            int ticks = fuelTicks(fuel.getItem(0));
            if (ticks > 0) {
                fuel.getItem(0).shrink(1);
                fuel.setChanged();
                fuelTicks = ticks;
                fuelTotal = ticks;
            }
        }
        // With no demand and a full store, a lit coal pauses: it is not counted as burning and its
        // ticks are not used up.
        boolean burning = fuelTicks > 0 && wants;
        var d = SourceNetwork.Delivered.NONE;
        if (demand && (burning || !energy.isEmpty())) {
            // While burning, the generator offers the full 4 A; otherwise it offers only what the
            // store can pay for.
            int own = burning ? MAX_MA : affordable();
            d = SourceNetwork.deliver(level, worldPosition, network, SOURCE_MV, own);
        }
        deliveredMillivolts = d.millivolts();
        deliveredMilliamps = d.milliamps();
        deliveredMilliwatts = d.milliwatts();
        // Output power comes from the delivered current at 24 V. For example, 2000 mA gives 24000
        // * 2000 / 1000 = 48000 mW, so a burning generator books 96 W in against 48 W out.
        long outMw = (long) SOURCE_MV * deliveredMilliamps / 1_000;
        energy.settlePower(burning ? GENERATION_MW : 0, outMw, CYCLE);
        // The clamp stops the last cycle from going negative: 3 ticks left minus 5 gives 0.
        if (burning) fuelTicks = Math.max(0, fuelTicks - CYCLE);
        ElectricityRuntime.sustainWireBackup(level, network.wires());
        setChanged();
    }

    /** The current the store alone can pay for over one cycle. */
    private int affordable() {
        // A cycle lasts CYCLE / 20 s, so I = E / (V * t) works out to mJ * 20000 / 120000 = mJ / 6
        // mA. For example, 12000 mJ gives 2000 mA, while a full 96000 mJ gives 16000, which is
        // clamped to 4000.
        long ma = energy.storedMillijoules() * 20L * 1_000L / ((long) CYCLE * SOURCE_MV);
        return (int) Math.clamp(ma, 0L, MAX_MA);
    }

    // ---- source ------------------------------------------------------------------------------

    @Override public int sourceMillivolts() { return SOURCE_MV; }
    /**
     * Coal that is burning or waiting in the slot allows the full 4 A; otherwise the limit is what
     * the store affords.
     */
    @Override public int maximumMilliamps() { return fuelTicks > 0 || fuelTicks(fuel.getItem(0)) > 0 ? MAX_MA : affordable(); }
    /**
     * Enabled while there is coal burning, coal in the slot, or any stored energy.
     */
    @Override public boolean sourceEnabled() { return fuelTicks > 0 || fuelTicks(fuel.getItem(0)) > 0 || !energy.isEmpty(); }

    @Override public int supplyMillivolts() { return deliveredMillivolts; }
    @Override public int currentMilliamps() { return deliveredMilliamps; }
    @Override public long powerMilliwatts() { return deliveredMilliwatts; }
    @Override public long storedMillijoules() { return energy.storedMillijoules(); }
    @Override public long capacityMillijoules() { return CAPACITY_MJ; }

    @Override
    public String powerStatus() {
        // A burning coal reads "running" when current flows and "charging" when it only fills the
        // store; without coal, current from the store reads "buffered".
        if (fuelTicks > 0) return deliveredMilliamps > 0 ? "running" : "charging";
        if (deliveredMilliamps > 0) return "buffered";
        return sourceEnabled() ? "idle" : "empty";
    }

    // ---- menu --------------------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melnevex_tech.coal_generator");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new CoalGeneratorMenu(id, inventory, fuel, data, worldPosition);
    }

    // ---- saving ------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
        items.set(0, fuel.getItem(0));
        ContainerHelper.saveAllItems(out, items);
        out.putLong("Energy", energy.storedMillijoules());
        out.putInt("FuelTicks", fuelTicks);
        out.putInt("FuelTotal", fuelTotal);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(in, items);
        fuel.setItem(0, items.get(0));
        energy.setStoredMillijoules(in.getLongOr("Energy", 0L));
        // Missing keys load as zero, and negative saved counts become zero.
        fuelTicks = Math.max(0, in.getIntOr("FuelTicks", 0));
        fuelTotal = Math.max(0, in.getIntOr("FuelTotal", 0));
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "generator %s: %d ticks of coal, %d mJ", worldPosition, fuelTicks, energy.storedMillijoules());
    }
}
