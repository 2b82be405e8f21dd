package com.melnevex.tech.logistics;

import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.EmptyResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * One member of an item tank group, the item twin of {@link FluidTankBlockEntity}: holds its own
 * share of the contents ({@link TankStorage}, one shared capacity over all its slots) and exposes
 * the {@link #terminal} through which the grid supplies the group. On the server, item access goes
 * through the whole connected group, and only while the group is online.
 */
public final class ItemTankBlockEntity extends BlockEntity implements MenuProvider, TankMember {

    /** Number of ticks a received supply stays available to {@link #takeSupply()}. */
    private static final int SUPPLY_WINDOW_TICKS = 5;

    private final TankStorage storage;
    private long suppliedMilliwatts;
    private int window;

    public ItemTankBlockEntity(BlockPos pos, BlockState state) {
        super(LogisticsContent.TANK_ENTITY.get(), pos, state);
        // A block entity on some other block falls back to the ratio-1 capacity of 16 items.
        int perBlock = state.getBlock() instanceof ItemTankBlock tank ? tank.perBlock() : 16;
        this.storage = new TankStorage(perBlock, this::contentsChanged);
    }

    public TankStorage storage() {
        return storage;
    }

    @Override
    public int capacity() {
        return storage.capacity();
    }

    @Override
    public int used() {
        return storage.total();
    }

    /** Ticks the connected group, if any. */
    public void serverTick(ServerLevel level) {
        TankGroup group = TankGroup.of(level, worldPosition);
        if (group != null) group.tick(level);
    }

    @Override
    public long takeSupply() {
        if (window <= 0) return 0;
        window--;
        return suppliedMilliwatts;
    }

    @Override
    public void showOnline(boolean online) {
        BlockState state = getBlockState();
        if (level != null && state.getValue(ItemTankBlock.ONLINE) != online) {
            level.setBlock(worldPosition, state.setValue(ItemTankBlock.ONLINE, online), Block.UPDATE_CLIENTS);
        }
    }

    private void contentsChanged() {
        setChanged();
        if (level == null || level.isClientSide()) return;
        // The fill level is mirrored into the block state for rendering, in quarters.
        int fill = storage.total() == 0 ? 0 : Math.max(1, Math.round(4f * storage.total() / storage.capacity()));
        BlockState state = getBlockState();
        if (state.getValue(ItemTankBlock.FILL) != fill) {
            level.setBlock(worldPosition, state.setValue(ItemTankBlock.FILL, fill), Block.UPDATE_CLIENTS);
        }
    }

    /** On the server the whole connected group; elsewhere this member's own share. */
    public ResourceHandler<ItemResource> items(@Nullable Direction side) {
        if (level instanceof ServerLevel serverLevel) {
            TankGroup group = TankGroup.of(serverLevel, worldPosition);
            return group == null ? EmptyResourceHandler.instance() : group.items(serverLevel);
        }
        return storage;
    }

    /** The grid's view of this tank: it asks for what the group needs. */
    public final ElectricLoad terminal = new ElectricLoad() {
        @Override
        public int requestedMilliamps(int sourceMillivolts) {
            if (!(ItemTankBlockEntity.this.level instanceof ServerLevel serverLevel)) return 0;
            TankGroup group = TankGroup.of(serverLevel, ItemTankBlockEntity.this.worldPosition);
            return group == null ? 0 : group.requestedMilliamps(sourceMillivolts);
        }

        @Override
        public int resistanceMilliohms() {
            int ma = requestedMilliamps(24000);
            return ma <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, 24000000L / ma);
        }

        @Override
        public void acceptElectricity(ElectricSupply supply) {
            suppliedMilliwatts = supply.milliwatts();
            window = supply.milliwatts() > 0 ? SUPPLY_WINDOW_TICKS : 0;
        }
    };

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new ItemTankMenu(id, inv, worldPosition);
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
}
