package com.melnevex.tech.travel.lift;

import net.minecraft.core.BlockPos;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The counterweight box beside a lift pulley: whatever is loaded into its slots pulls against
 * the car, one kilogram per item.
 */
public class CounterweightBlockEntity extends BlockEntity {

    /**
     * 27 slots, the size of the three-row chest menu that opens the box.
     */
    public static final int SLOTS = 27;

    /**
     * Any change to the slots also marks the block entity changed, so the load is saved.
     */
    private final SimpleContainer items = new SimpleContainer(SLOTS) {
        @Override
        public void setChanged() {
            super.setChanged();
            CounterweightBlockEntity.this.setChanged();
        }
    };

    public CounterweightBlockEntity(BlockPos pos, BlockState state) {
        super(LiftContent.COUNTERWEIGHT_ENTITY.get(), pos, state);
    }

    /** The loaded slots; a player fills them the way a chest is filled. */
    public SimpleContainer items() {
        return items;
    }

    /** The weight loaded, kg: one per item. */
    public double kg() {
        double kg = 0;
        // Counts items, not stacks. A full box of 27 stacks of 64 weighs 1728 kg.
        for (int i = 0; i < items.getContainerSize(); i++) kg += items.getItem(i).getCount();
        return kg;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items.getItems());
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Slots the save does not name load empty.
        items.clearContent();
        ContainerHelper.loadAllItems(in, items.getItems());
    }
}
