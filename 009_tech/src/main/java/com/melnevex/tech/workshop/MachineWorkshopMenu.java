/*
 * Lays out the workshop screen's slots and handles shift-click transfers. The same slot layout is
 * built on both sides: on the server over the block entity, on the client over an empty 16-slot
 * container that sync fills in. Menu indices 0–15 equal the workshop's container indices, followed
 * by the player's 27 inventory slots and 9 hotbar slots. Taking the result, by click or by
 * shift-click, goes through the result slot's onTake, which calls the block entity's craft().
 */
package com.melnevex.tech.workshop;

import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.computer.parts.Maker;

import java.util.ArrayList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class MachineWorkshopMenu extends AbstractContainerMenu {
    private final Container workshop;

    public MachineWorkshopMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(id, inventory, new SimpleContainer(MachineWorkshopBlockEntity.SIZE));
        // The packet carries the workshop position; it is read so the buffer is consumed, and the
        // value is not kept.
        buffer.readBlockPos();
    }

    public MachineWorkshopMenu(int id, Inventory inventory, Container workshop) {
        super(MelneVexTech.WORKSHOP_MENU.get(), id);
        checkContainerSize(workshop, MachineWorkshopBlockEntity.SIZE);
        this.workshop = workshop;

        for (int row = 0; row < MachineWorkshopBlockEntity.HEIGHT; row++) {
            for (int column = 0; column < MachineWorkshopBlockEntity.WIDTH; column++) {
                // Menu index equals container index. Example: row 1, column 2 is slot 7, drawn at
                // x 61, y 72.
                addSlot(new Slot(workshop, row * MachineWorkshopBlockEntity.WIDTH + column,
                        25 + column * 18, 54 + row * 18));
            }
        }
        // The result slot accepts no insertions; taking from it is what starts a craft.
        addSlot(new Slot(workshop, MachineWorkshopBlockEntity.RESULT_SLOT, 151, 72) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player player) {
                // On the client the container is a plain SimpleContainer, so only the server
                // applies this check.
                if (workshop instanceof MachineWorkshopBlockEntity entity && !entity.mayTakeResult(player)) {
                    return false;
                }
                return true;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                // Maker.stamp is called on the taken stack before the grid is consumed.
                Maker.stamp(stack, player);
                if (workshop instanceof MachineWorkshopBlockEntity entity) {
                    entity.craft(player);
                }
                super.onTake(player, stack);
            }
        });

        // Player inventory starts at menu index 16; the hotbar starts at 43.
        addStandardInventorySlots(inventory, 62, 148);
    }

    @Override
    public boolean stillValid(Player player) {
        return workshop.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index == MachineWorkshopBlockEntity.RESULT_SLOT) {
            // A result is only shift-clicked when all of it fits in the player's slots, so inputs
            // are never consumed for a stack that would be left behind.
            if (!canMoveWholeStack(stack, MachineWorkshopBlockEntity.SIZE, slots.size())) {
                return ItemStack.EMPTY;
            }
            Maker.stamp(stack, player);
            // Reverse order fills the hotbar before the main inventory.
            if (!moveItemStackTo(stack, MachineWorkshopBlockEntity.SIZE, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
            slot.onQuickCraft(stack, original);
        } else if (index < MachineWorkshopBlockEntity.SIZE) {
            if (!moveItemStackTo(stack, MachineWorkshopBlockEntity.SIZE, slots.size(), false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, MachineWorkshopBlockEntity.INPUT_SLOTS, false)) {
            int inventoryStart = MachineWorkshopBlockEntity.SIZE;
            int hotbarStart = inventoryStart + 27;
            if (index < hotbarStart) {
                if (!moveItemStackTo(stack, hotbarStart, slots.size(), false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(stack, inventoryStart, hotbarStart, false)) {
                return ItemStack.EMPTY;
            }
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // An unchanged count means nothing moved; returning EMPTY tells the caller the transfer
        // did nothing.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        // For the result slot this runs onTake, which performs the craft.
        slot.onTake(player, stack);
        return original;
    }

    private boolean canMoveWholeStack(ItemStack stack, int start, int end) {
        // Collects the current contents of each slot in the range that would accept the stack,
        // then asks WorkshopCrafting whether their combined room covers the whole stack.
        ArrayList<ItemStack> destinations = new ArrayList<>(end - start);
        for (int i = start; i < end; i++) {
            Slot target = slots.get(i);
            if (target.mayPlace(stack)) {
                destinations.add(target.getItem());
            }
        }
        return WorkshopCrafting.canFitEntirely(stack, destinations);
    }
}
