/*
 * Builds the rack's bay screen on both sides. The server passes the rack block entity itself as
 * the bay container along with its live data, while the client builds empty containers of the same
 * sizes and reads the rack's position from the opening buffer. Slots are added bays first (indices
 * 0 to BAYS - 1), then the 36 player inventory slots, and quickMoveStack depends on that order.
 * Button clicks reach the rack only when the container given was the rack entity itself.
 */
package com.melnevex.tech.computer.rack;

import com.melnevex.tech.machine.base.MachineMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The rack's bays: one chassis slot per bay, the player's inventory, and the rack's readings
 * ({@link ServerRackBlockEntity#data}: four bay lights, draw, energy, capacity, supply, four
 * switches and the setup bits). Buttons 0 to 3 flip the bays' power switches.
 */
public final class ServerRackMenu extends AbstractContainerMenu {
    /**
     * The thirteen entries are the four bay lights, draw, energy, capacity and supply, the four
     * switches, and the setup bits: 4 + 4 + 4 + 1 = 13.
     */
    public static final int DATA_COUNT = 13;
    /**
     * Bays sit in one row, BAY_STEP apart; bay 2, for example, is drawn at x = 44 + 2 * 22 = 88.
     */
    public static final int BAY_X = 44, BAY_Y = 20, BAY_STEP = 22;
    public static final int INVENTORY_X = 8, INVENTORY_Y = 84;

    private final ContainerLevelAccess access;
    private final ServerRackBlockEntity rack;

    /** The client side, from the opening buffer's position. */
    public ServerRackMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, inventory, new SimpleContainer(ServerRackBlockEntity.BAYS), new SimpleContainerData(DATA_COUNT),
                buf.readBlockPos());
    }

    public ServerRackMenu(int id, Inventory inventory, Container bays, ContainerData data, BlockPos pos) {
        super(RackContent.RACK_MENU.get(), id);
        // Set only when the bays container is the rack entity, which happens on the server; on the
        // client it is a SimpleContainer, so this stays null.
        this.rack = bays instanceof ServerRackBlockEntity r ? r : null;
        // The access is tied to the world and position only when a rack was given, and stillValid
        // checks the player against it.
        this.access = rack == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(inventory.player.level(), pos);
        // Fails early if the bays container has fewer than BAYS slots or the data has fewer than
        // DATA_COUNT entries.
        checkContainerSize(bays, ServerRackBlockEntity.BAYS);
        checkContainerDataCount(data, DATA_COUNT);
        for (int bay = 0; bay < ServerRackBlockEntity.BAYS; bay++) {
            addSlot(new Slot(bays, bay, BAY_X + bay * BAY_STEP, BAY_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return ChassisItem.isChassis(stack);
                }

                @Override
                public int getMaxStackSize() {
                    // Each bay holds a single chassis.
                    return 1;
                }
            });
        }
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button ids outside 0 to BAYS - 1 are rejected; in-range ids count as handled even when
        // there is no rack to toggle.
        if (id < 0 || id >= ServerRackBlockEntity.BAYS) return false;
        if (rack != null) rack.toggle(id);
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return MachineMenus.stillValid(access, player, ServerRackBlockEntity.class);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        int bays = ServerRackBlockEntity.BAYS;
        // From a bay, the stack goes to the player inventory, filled from its end. From the
        // inventory, only a chassis may move, into the first bay that takes it.
        return MachineMenus.quickMove(slots, index, (stack, i) -> i < bays
                ? moveItemStackTo(stack, bays, bays + 36, true)
                : ChassisItem.isChassis(stack) && moveItemStackTo(stack, 0, bays, false));
    }
}
