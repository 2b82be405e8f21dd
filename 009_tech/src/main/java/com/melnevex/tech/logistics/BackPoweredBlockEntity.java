/*
 * Shares one power scheme across several blocks. The energy buffer is charged through a single
 * back-face load, and the SupplyWindow holds what that load is given until payIdle feeds it into
 * the buffer. payIdle then pays a per-tick idle draw, and subclasses call it each tick and use its
 * result to decide their status. powerData builds the five readings that come first in each
 * subclass's menu data.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.electricity.SupplyWindow;
import com.melnevex.tech.machine.base.FurnaceMachineBlock;
import com.melnevex.tech.machine.base.MachineData;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * What the controllers and the assembler share: a store of energy charged from power at the back,
 * an idle draw paid from it each tick, a lamp (LIT) that shows work, and a place on the device bus.
 */
public abstract class BackPoweredBlockEntity extends BlockEntity implements Device, MenuProvider {

    private static final int SUPPLY_WINDOW_TICKS = 12;

    protected final EnergyBuffer energy;
    protected final SupplyWindow supply = new SupplyWindow(SUPPLY_WINDOW_TICKS);
    /**
     * Power drawn on the last tick, in mW; it is 0 when the idle draw could not be paid, and the
     * menu data sends it divided by 100.
     */
    protected long drawMw;
    private final int resistanceMilliohms, requestMilliamps;

    protected BackPoweredBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                     long capacityMj, int resistanceMilliohms, int requestMilliamps) {
        super(type, pos, state);
        this.energy = new EnergyBuffer(capacityMj);
        this.resistanceMilliohms = resistanceMilliohms;
        this.requestMilliamps = requestMilliamps;
    }

    /** The readings every one of them shows first: status, draw, store, capacity, supplied. */
    protected MachineData powerData(Supplier<? extends Enum<?>> status) {
        // Fixed order: status, draw, stored, capacity, supplied; subclasses append their own
        // readings after these.
        return new MachineData()
                .add(() -> status.get().ordinal())
                .clamped(() -> drawMw / 100)
                .clamped(() -> energy.storedMillijoules() / 1_000)
                .clamped(() -> energy.capacityMillijoules() / 1_000)
                .flag(supply::open);
    }

    /** Takes in this tick's supply, then pays the idle draw; whether it was paid. */
    protected boolean payIdle(long idleMw) {
        // Feeding comes first, so power received this tick can pay this tick's idle draw.
        supply.feed(energy);
        boolean paid = energy.consumePower(idleMw, 1);
        drawMw = paid ? idleMw : 0;
        return paid;
    }

    protected void showLit(ServerLevel level, BlockState state, boolean lit) {
        if (state.hasProperty(AbstractFurnaceBlock.LIT)) FurnaceMachineBlock.showLit(level, worldPosition, state, lit);
    }

    /** Power comes in at the back. */
    public @Nullable ElectricLoad powerTerminal(@Nullable Direction side) {
        // Every face except the back gets null; the back always returns the same terminal object.
        return FurnaceMachineBlock.isBack(getBlockState(), side) ? terminal : null;
    }

    private final ElectricLoad terminal = new ElectricLoad() {
        @Override
        public int resistanceMilliohms() {
            // A full buffer reports 0 resistance and, below, a 0 mA request.
            return energy.isFull() ? 0 : resistanceMilliohms;
        }

        @Override
        public int requestedMilliamps(int suppliedMillivolts) {
            return energy.isFull() || suppliedMillivolts <= 0 ? 0 : requestMilliamps;
        }

        @Override
        public void acceptElectricity(ElectricSupply given) {
            // Power received is only held in the window; it reaches the buffer at the next
            // payIdle.
            supply.accept(given);
        }
    };

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Only the stored energy is kept; a missing key loads as 0.
        out.putLong("Energy", energy.storedMillijoules());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        energy.setStoredMillijoules(in.getLongOr("Energy", 0L));
    }
}
