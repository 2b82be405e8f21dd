/*
 * Backs the dimension creator's screen with one world-core slot, the player's inventory and a
 * 16-entry synced int array that the screen reads by the index constants. On the server the caller
 * passes the block's own slot set and live data. On the client the buffer constructor supplies
 * fresh zeroed data and a stand-alone filtered slot set, and takes only the block position from
 * the opening buffer. quickMoveStack moves stacks between slot 0 and the 36 player slots, and
 * stillValid checks the block and distance only where a level access exists.
 */
package com.melnevex.tech.reality;

import com.melnevex.tech.machine.base.MachineSlots;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

import org.jspecify.annotations.Nullable;

/** The world core slot at the top and the player's own inventory beneath. */
public final class DimensionCreatorMenu extends AbstractContainerMenu {

    public static final int WIDTH = 236;
    public static final int HEIGHT = 234;

    public static final int CORE_X = 28;
    public static final int CORE_Y = 42;

    public static final int INVENTORY_X = 37;
    public static final int INVENTORY_Y = 152;

    /** Indices into the synced data the screen reads. */
    public static final int STATUS = 0;
    public static final int STORED_J = 1;
    public static final int CAPACITY_J = 2;
    public static final int SUPPLIED = 3;
    public static final int MAX_SIZE = 4;
    public static final int SIZE = 5;
    public static final int TERRAIN = 6;
    public static final int CLIMATE = 7;
    public static final int OCEAN = 8;
    public static final int NEED_KJ = 9;
    public static final int CHARGED_KJ = 10;
    public static final int DECIWATTS = 11;
    public static final int CHARGING = 12;
    public static final int WORLDS = 13;
    public static final int TIER = 14;
    public static final int SETUP = 15;
    /**
     * The client data array is sized by DATA_COUNT, so it must stay one more than the highest
     * index above or reading that index fails.
     */
    public static final int DATA_COUNT = 16;

    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** Client side: the block position comes from the menu-opening buffer. */
    public DimensionCreatorMenu(int id, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        this(id, playerInventory, null, new SimpleContainerData(DATA_COUNT), buffer.readBlockPos());
    }

    public DimensionCreatorMenu(int id, Inventory playerInventory, @Nullable MachineSlots blockCore,
            ContainerData data, BlockPos pos) {
        super(RealityContent.CREATOR_MENU.get(), id);
        this.data = data;
        // ContainerLevelAccess.NULL makes evaluate return its fallback, so on the client
        // stillValid always answers true.
        this.access = blockCore == null
                ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(playerInventory.player.level(), pos);

        // Without a block, use a throwaway slot set that only accepts world cores
        MachineSlots core = blockCore != null ? blockCore
                : new MachineSlots(() -> {}, MachineSlots.Role.UPGRADE)
                        .filter(0, stack -> stack.getItem() instanceof WorldCoreItem);

        // Slot 0 checks for a world core in mayPlace and caps itself at one item, so drags and
        // shift-clicks cannot put in anything else or a second core.
        addSlot(new ResourceHandlerSlot(core, core::set, 0, CORE_X + 1, CORE_Y + 1) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof WorldCoreItem;
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        // Adds the 36 player slots as indices 1 to 36, which is why quickMoveStack uses the range
        // 1 to 37.
        addStandardInventorySlots(playerInventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    public int get(int index) {
        return data.get(index);
    }

    public DimensionCreatorBlockEntity.Status status() {
        DimensionCreatorBlockEntity.Status[] values = DimensionCreatorBlockEntity.Status.values();
        // Clamping keeps a bad synced ordinal from throwing: -1 maps to the first constant, and
        // any value past the end maps to the last.
        return values[Math.clamp(get(STATUS), 0, values.length - 1)];
    }

    @Override
    public boolean stillValid(Player player) {
        // Measures to the block's centre, and 64.0 is eight blocks squared; the menu closes once
        // the block entity is gone.
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof DimensionCreatorBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack held = slot.getItem();
        ItemStack before = held.copy();
        // From the core slot the stack goes into the player slots, searched from the end because
        // reverse is true.
        if (index == 0) {
            if (!moveItemStackTo(held, 1, 37, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!(held.getItem() instanceof WorldCoreItem) || !moveItemStackTo(held, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        // When the source is emptied it is cleared through setByPlayer; otherwise setChanged
        // records the smaller count.
        if (held.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning the pre-move copy, rather than EMPTY, reports that something moved.
        return before;
    }
}
