package com.melnevex.tech.logistics;

import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jspecify.annotations.Nullable;

/**
 * What a fluid tank and an item tank share as members of their group: the {@link #terminal} through
 * which the electricity grid supplies the group, the supply window the group draws from, and the
 * lamp that shows the group online.
 */
public abstract class TankMemberBlockEntity extends BlockEntity implements MenuProvider, TankMember {

    /** Number of ticks a received supply stays available to {@link #takeSupply()}. */
    private static final int SUPPLY_WINDOW_TICKS = 5;

    private final BooleanProperty online;
    private long suppliedMilliwatts;
    private int window;

    protected TankMemberBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, BooleanProperty online) {
        super(type, pos, state);
        // The block-state flag that showOnline writes.
        this.online = online;
    }

    /** The group this member belongs to (null while its grid is unloaded). */
    protected abstract @Nullable TankGroup group(ServerLevel level);

    /** Ticks the connected group, if any. */
    public void serverTick(ServerLevel level) {
        TankGroup group = group(level);
        // Every member that ticks calls the group's tick.
        if (group != null) group.tick(level);
    }

    // ---- electricity: supply window + display property ----

    @Override
    public long takeSupply() {
        // Each received supply can be drawn for at most SUPPLY_WINDOW_TICKS calls; after that
        // takeSupply returns 0 until the grid delivers again.
        if (window <= 0) return 0;
        // Each call uses up one tick of the window.
        window--;
        // The same full amount is returned on every call within the window; it is not divided
        // among the calls.
        return suppliedMilliwatts;
    }

    @Override
    public void showOnline(boolean online) {
        BlockState state = getBlockState();
        // Writes the state only when the flag actually changes, so repeated calls do not send
        // block updates every tick.
        if (level != null && state.getValue(this.online) != online) {
            level.setBlock(worldPosition, state.setValue(this.online, online), Block.UPDATE_CLIENTS);
        }
    }

    // ---- electricity: the grid's view of this tank ----

    public final ElectricLoad terminal = new ElectricLoad() {
        @Override
        public int requestedMilliamps(int sourceMillivolts) {
            // The request is the connected group's; no group requests nothing.
            if (!(TankMemberBlockEntity.this.level instanceof ServerLevel serverLevel)) return 0;
            TankGroup group = group(serverLevel);
            return group == null ? 0 : group.requestedMilliamps(sourceMillivolts);
        }

        @Override
        public int resistanceMilliohms() {
            // Resistance that draws the requested current from a 24 V source
            int ma = requestedMilliamps(24000);
            // Ohm's law at 24 V: R = V / I, in milliohms as 24000 mV * 1000 / mA; e.g. 500 mA
            // gives 48000. Zero request means zero resistance, and the cast is capped to avoid
            // overflow.
            return ma <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, 24000000L / ma);
        }

        @Override
        public void acceptElectricity(ElectricSupply supply) {
            // The amount is stored even when it is zero or less. The window below then keeps
            // takeSupply from returning it.
            suppliedMilliwatts = supply.milliwatts();
            // Supply of zero or less closes the window at once rather than leaving old power
            // usable.
            window = supply.milliwatts() > 0 ? SUPPLY_WINDOW_TICKS : 0;
        }
    };

    @Override
    public Component getDisplayName() {
        // The name shown is the block's translated name.
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }
}
