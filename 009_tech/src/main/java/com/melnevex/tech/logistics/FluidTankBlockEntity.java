/*
 * Gives each tank block a single-slot FluidTankStorage sized from the block's perBlock. Every
 * storage change marks the entity dirty and, on the server, mirrors the fill fraction and liquid
 * kind into the FILL and LIQUID block-state properties. On the server, fluids() and group()
 * resolve the connected TankGroup, so capability callers see the whole group. On the client, or
 * with no level, callers see only this member's storage. Contents are saved with the entity and
 * are carried on mined or placed items through the TANK_FLUID component.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.steam.SteamContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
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
public final class FluidTankBlockEntity extends TankMemberBlockEntity {

    private final FluidTankStorage storage;

    public FluidTankBlockEntity(BlockPos pos, BlockState state) {
        super(LogisticsContent.FLUID_TANK_ENTITY.get(), pos, state, FluidTankBlock.ONLINE);
        // If the state's block is not a FluidTankBlock, the capacity falls back to one ratio step:
        // 1000 * 16 = 16000 mB.
        int perBlock = state.getBlock() instanceof FluidTankBlock tank
                ? tank.perBlock()
                : FluidType.BUCKET_VOLUME * FluidTankBlock.BUCKETS_PER_RATIO;
        // The storage calls contentsChanged from its onContentsChanged hook after each change to
        // its slot.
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

    @Override
    protected @Nullable TankGroup group(ServerLevel level) {
        return TankGroup.fluidAt(level, worldPosition);
    }

    private void contentsChanged() {
        setChanged();
        // Only the server writes block states; the client and an unattached entity stop after
        // marking the entity dirty.
        if (level == null || level.isClientSide()) return;
        // Mirror fill level and liquid kind into the block state for rendering.
        int fill = storage.amount() == 0 ? 0 : Math.max(1, Math.round(4f * storage.amount() / storage.capacity()));
        int liquid = liquidOf(storage.fluid().getFluid());
        BlockState state = getBlockState();
        // FILL is 0 only when empty, and any nonzero amount shows at least 1. For example, 1000 of
        // 16000 mB gives round(0.25) = 0, raised to 1, and 10000 of 16000 gives round(2.5) = 3.
        // The state is written only when a value changed, with UPDATE_CLIENTS alone.
        if (state.getValue(FluidTankBlock.FILL) != fill || state.getValue(FluidTankBlock.LIQUID) != liquid) {
            level.setBlock(worldPosition, state.setValue(FluidTankBlock.FILL, fill)
                    .setValue(FluidTankBlock.LIQUID, liquid), Block.UPDATE_CLIENTS);
        }
    }

    // value for the LIQUID block state property
    static int liquidOf(Fluid fluid) {
        // Codes match the LIQUID range 0..3, and any fluid not listed, including empty, maps to 0.
        if (fluid.isSame(Fluids.WATER)) return 1;
        if (fluid.isSame(Fluids.LAVA)) return 2;
        if (fluid.isSame(SteamContent.STEAM.get())) return 3;
        return 0;
    }

    // ---- capabilities: on the server the whole connected group is exposed ----

    public ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
        if (level instanceof ServerLevel serverLevel) {
            TankGroup group = TankGroup.fluidAt(serverLevel, worldPosition);
            // A member with no resolvable group exposes an empty handler rather than its own
            // storage.
            return group == null ? EmptyResourceHandler.instance() : group.fluids(serverLevel);
        }
        return storage; // client/null-level: this member's own share
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // Opened on the server, so it uses the position-based constructor whose data is read live
        // from the world.
        return new FluidTankMenu(id, inv, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The storage slot is written after the base class data and read back in the same order in
        // loadAdditional.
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
        // Empty tanks add no component, so their dropped item carries no fluid data.
        if (storage.amount() > 0) {
            components.set(LogisticsContent.TANK_FLUID.get(), SimpleFluidContent.copyOf(storage.stack()));
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        SimpleFluidContent content = components.get(LogisticsContent.TANK_FLUID.get());
        if (content != null) {
            // The component's contents are copied into the storage, and setStack clamps the amount
            // to this block's capacity.
            storage.setStack(content.copy());
        }
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        output.discard("stacks"); // the contents travel in the TANK_FLUID component instead
    }
}
