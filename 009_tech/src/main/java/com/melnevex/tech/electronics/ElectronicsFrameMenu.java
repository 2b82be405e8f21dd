/*
 * Container menu for the electronics frame, holding one etched board socket, four single-chip
 * microcontroller sockets and the player's inventory. It also carries 22 synced integers with the
 * frame's electrical and logic state. On the server it wraps the frame block entity and its data.
 * On the client it is built around blank placeholders that slot and data sync then fill. The
 * getters decode fixed data indices, clickMenuButton turns screen buttons into block entity
 * toggles, and quickMoveStack routes shift-clicks between the sockets and the inventory.
 */
package com.melnevex.tech.electronics;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ElectronicsFrameMenu extends AbstractContainerMenu {
    /**
     * Button ids sent by the screen and handled in clickMenuButton; any other id is rejected.
     */
    public static final int TOGGLE_POWER = 0;
    public static final int TOGGLE_INPUT_A = 1;
    public static final int TOGGLE_INPUT_B = 2;
    public static final int TOGGLE_EXTERNAL = 3;
    /**
     * Indices 0 to 17 back the named getters below, and 18 to 21 hold one state per chip socket.
     * This count must grow with any new index.
     */
    public static final int DATA_COUNT = 22;
    public static final int CHIP_Y = 54;
    public static final int[] CHIP_X = {108, 126, 144, 162};

    private final Container frame;
    private final ContainerData data;

    /**
     * Client-side constructor. It reads the block position to consume the opening buffer, while
     * menu sync fills the placeholder container and data.
     */
    public ElectronicsFrameMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(id, inventory, new SimpleContainer(5), new SimpleContainerData(DATA_COUNT));
        buffer.readBlockPos();
    }

    public ElectronicsFrameMenu(int id, Inventory inventory, Container frame, ContainerData data) {
        super(ElectronicsContent.FRAME_MENU.get(), id);
        this.frame = frame;
        this.data = data;
        // Both checks fail fast on a container or data array of the wrong size, which would
        // otherwise shift every slot and data index.
        checkContainerSize(frame, 5);
        checkContainerDataCount(data, DATA_COUNT);
        addSlot(new Slot(frame, 0, 20, CHIP_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get());
            }
        });
        // Menu slots 1 to 4 map to container indices 1 to 4 at the CHIP_X positions, each holding
        // one microcontroller.
        for (var i = 0; i < 4; i++) {
            addSlot(new Slot(frame, 1 + i, CHIP_X[i], CHIP_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return MicrocontrollerItem.is(stack);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        // Player slots follow the five frame slots, so every index from 5 up belongs to the
        // player.
        addStandardInventorySlots(inventory, 82, 158);
        addDataSlots(data);
    }

    public int millivolts() {
        return data.get(0);
    }

    public int milliamps() {
        return data.get(1);
    }

    public int resistanceMilliohms() {
        return data.get(2);
    }

    public int chargePermille() {
        return data.get(3);
    }

    public boolean outputActive() {
        return data.get(4) != 0;
    }

    public boolean powered() {
        return data.get(5) != 0;
    }

    public int outputMillivolts() {
        return data.get(6);
    }

    public int storedMillijoules() {
        return data.get(7);
    }

    public int capacityMillijoules() {
        return data.get(8);
    }

    public int powerMilliwatts() {
        return data.get(9);
    }

    public boolean usingStoredPower() {
        return data.get(10) != 0;
    }

    public int inputCount() {
        return data.get(11);
    }

    public boolean inputA() {
        return data.get(12) != 0;
    }

    public boolean inputB() {
        return data.get(13) != 0;
    }

    public boolean externalInput() {
        return data.get(14) != 0;
    }

    /**
     * Only inputs 0 and 1 carry voltages, at indices 15 and 16; any other input reads as 0.
     */
    public int inputMillivolts(int input) {
        return input == 0 ? data.get(15) : input == 1 ? data.get(16) : 0;
    }

    public boolean chainMode() {
        return data.get(17) != 0;
    }

    /**
     * chip must be 0 to 3 so the index stays within the 22 data values.
     */
    public int chipState(int chip) {
        return data.get(18 + chip);
    }

    public BoardDesign boardDesign() {
        // Reads the board from slot 0 rather than from data, so on the client it uses the synced
        // slot contents. Without a board it yields BoardDesign.EMPTY.
        return hasBoard() ? EtchedCircuitBoardItem.design(slots.getFirst().getItem()) : BoardDesign.EMPTY;
    }

    public boolean hasBoard() {
        return slots.getFirst().getItem().is(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get());
    }

    /**
     * Live supply needs both voltage and current above zero, so 5000 mV at 0 mA counts as no
     * supply.
     */
    public boolean hasSupply() {
        return millivolts() > 0 && milliamps() > 0;
    }

    /**
     * Power is usable only with master power on and either live supply or stored energy above
     * zero.
     */
    public boolean hasUsablePower() {
        return powered() && (hasSupply() || storedMillijoules() > 0);
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // On the client, frame is a SimpleContainer, so the pattern fails and the click returns
        // false. The toggles only run against the real block entity.
        if (!stillValid(player) || !(frame instanceof ElectronicsFrameBlockEntity blockEntity)) {
            return false;
        }
        switch (buttonId) {
            case TOGGLE_POWER -> blockEntity.toggleMasterPower();
            case TOGGLE_INPUT_A -> {
                // Each toggle checks the block entity's current input count: input A and the
                // external input need at least one input, and input B needs two.
                if (blockEntity.inputCount() < 1) {
                    return false;
                }
                blockEntity.toggleInputA();
            }
            case TOGGLE_INPUT_B -> {
                if (blockEntity.inputCount() < 2) {
                    return false;
                }
                blockEntity.toggleInputB();
            }
            case TOGGLE_EXTERNAL -> {
                if (blockEntity.inputCount() < 1) {
                    return false;
                }
                blockEntity.toggleExternalInput();
            }
            default -> {
                return false;
            }
        }
        // Pushes the changed data to the watching client right away.
        broadcastChanges();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return frame.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        var slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        var stack = slot.getItem();
        var copy = stack.copy();
        var fixed = 5;
        // Frame slots 0 to 4 empty into the player's inventory, filling from the end backwards.
        if (index < fixed) {
            if (!moveItemStackTo(stack, fixed, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (slots.getFirst().mayPlace(stack)) {
            if (!moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (MicrocontrollerItem.is(stack)) {
            // Chips go one per empty socket
            var moved = false;
            // Tries the empty sockets in order and stops at the first successful move. With
            // sockets 1 and 2 full, one chip lands in socket 3.
            for (var i = 1; i < fixed && !moved; i++) {
                if (!slots.get(i).hasItem()) {
                    moved = moveItemStackTo(stack, i, i + 1, false);
                }
            }
            if (!moved) {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }
        // A drained source slot is cleared; otherwise it is marked changed so the reduced count
        // syncs.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returns the stack as it was before the move, or EMPTY on every path where nothing moved.
        return copy;
    }
}
