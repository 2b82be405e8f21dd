package com.melnevex.tech.logistics;

import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.steam.SteamContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.transfer.EmptyResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

/**
 * One member of a fluid tank group: holds its own share of the contents and exposes the {@link #terminal}
 * through which the electricity grid supplies the group. On the server, fluid access goes through the
 * whole connected group.
 */
public final class FluidTankBlockEntity extends BlockEntity implements MenuProvider, TankMember {

    /** Number of ticks a received supply stays available to {@link #takeSupply()}. */
    private static final int SUPPLY_WINDOW_TICKS = 5;

    private final FluidTankStorage storage;
    private long suppliedMilliwatts;
    private int window;

    public FluidTankBlockEntity(BlockPos pos, BlockState state) {
        super(LogisticsContent.FLUID_TANK_ENTITY.get(), pos, state);
        // A block entity on some other block falls back to the ratio-1 capacity.
        int perBlock = state.getBlock() instanceof FluidTankBlock tank
                ? tank.perBlock()
                : FluidType.BUCKET_VOLUME * FluidTankBlock.BUCKETS_PER_RATIO;
        this.storage = new FluidTankStorage(perBlock, this::contentsChanged);
    }

    public FluidTankStorage storage() {
        return storage;
    }

    @Override
    public int capacity() {
        return storage.capacity();
    }

    @Override
    public int used() {
        return storage.amount();
    }

    /** Ticks the connected group, if any. */
    public void serverTick(ServerLevel level) {
        TankGroup group = TankGroup.fluidAt(level, worldPosition);
        if (group != null) group.tick(level);
    }

    // ---- electricity: supply window + display property ----

    @Override
    public long takeSupply() {
        // Each received supply can be drawn for at most SUPPLY_WINDOW_TICKS calls; after that
        // takeSupply returns 0 until the grid delivers again.
        if (window <= 0) return 0;
        window--;
        return suppliedMilliwatts;
    }

    @Override
    public void showOnline(boolean online) {
        BlockState state = getBlockState();
        // Writes the state only when the flag actually changes, so repeated calls do not send
        // block updates every tick.
        if (level != null && state.getValue(FluidTankBlock.ONLINE) != online) {
            level.setBlock(worldPosition, state.setValue(FluidTankBlock.ONLINE, online), Block.UPDATE_CLIENTS);
        }
    }

    private void contentsChanged() {
        setChanged();
        // Block state mirroring is server-only; the client learns it through the block update.
        if (level == null || level.isClientSide()) return;
        // Mirror fill level and liquid kind into the block state for rendering.
        int fill = storage.amount() == 0 ? 0 : Math.max(1, Math.round(4f * storage.amount() / storage.capacity()));
        int liquid = liquidOf(storage.fluid().getFluid());
        BlockState state = getBlockState();
        // Sets the block only on a visible change, to avoid a client update for each millibucket.
        if (state.getValue(FluidTankBlock.FILL) != fill || state.getValue(FluidTankBlock.LIQUID) != liquid) {
            level.setBlock(worldPosition, state.setValue(FluidTankBlock.FILL, fill)
                    .setValue(FluidTankBlock.LIQUID, liquid), Block.UPDATE_CLIENTS);
        }
    }

    // value for the LIQUID block state property
    static int liquidOf(Fluid fluid) {
        // The order matches the comment on FluidTankBlock.LIQUID; any other fluid shows as 0.
        if (fluid.isSame(Fluids.WATER)) return 1;
        if (fluid.isSame(Fluids.LAVA)) return 2;
        if (fluid.isSame(SteamContent.STEAM.get())) return 3;
        return 0;
    }

    // ---- capabilities: on the server the whole connected group is exposed ----

    public ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
        if (level instanceof ServerLevel serverLevel) {
            TankGroup group = TankGroup.fluidAt(serverLevel, worldPosition);
            // A tank with no group exposes an empty handler, so pipes cannot move fluid through
            // it.
            return group == null ? EmptyResourceHandler.instance() : group.fluids(serverLevel);
        }
        return storage; // client/null-level: this member's own share
    }

    // ---- electricity: the grid's view of this tank ----

    public final ElectricLoad terminal = new ElectricLoad() {
        @Override
        public int requestedMilliamps(int sourceMillivolts) {
            // The request is the connected group's; no group requests nothing.
            if (!(FluidTankBlockEntity.this.level instanceof ServerLevel serverLevel)) return 0;
            TankGroup group = TankGroup.fluidAt(serverLevel, FluidTankBlockEntity.this.worldPosition);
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
            suppliedMilliwatts = supply.milliwatts();
            // Supply of zero or less closes the window at once rather than leaving old power
            // usable.
            window = supply.milliwatts() > 0 ? SUPPLY_WINDOW_TICKS : 0;
        }
    };

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new FluidTankMenu(id, inv, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        storage.serialize(output);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        storage.deserialize(input);
    }

    // ---- item round-trip: the contents ride a mined/placed stack via the TANK_FLUID component ----

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // An empty tank adds no component, so empty tank items stay stackable with fresh ones.
        if (storage.amount() > 0) {
            components.set(LogisticsContent.TANK_FLUID.get(), SimpleFluidContent.copyOf(storage.stack()));
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        SimpleFluidContent content = components.get(LogisticsContent.TANK_FLUID.get());
        if (content != null) {
            storage.setStack(content.copy());
        }
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // Removes the saved storage key from the item's block entity data so the contents are not
        // carried twice.
        output.discard("stacks"); // the contents travel in the TANK_FLUID component instead
    }
}
