package com.melnevex.tech.computer.parts;

import com.melnevex.tech.computer.rack.ChassisItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The parts screen of a hand-carried chassis. The parts live on the item as
 * components; this container is their screen, loaded on open and mirrored
 * back to the item on every change. The carried chassis itself can't be
 * moved while the screen is open.
 */
public final class ChassisPartsMenu extends AbstractContainerMenu {
    /** Screen size. */
    public static final int WIDTH = 220;
    public static final int HEIGHT = 210;
    public static final int PART_X = 18;
    public static final int INVENTORY_X = 29;
    public static final int INVENTORY_Y = 128;
    /** Screen positions of the five part slots. */
    public static final int[][] PART_POS = {{18, 44}, {18, 66}, {40, 66}, {18, 88}, {40, 88}};

    private final InteractionHand hand;
    private final ItemStack chassis;
    /**
     * Every change to the part slots is written back to the item, but only after the initial load.
     * Otherwise filling the slots from the item would save back half-filled lists.
     */
    private final SimpleContainer parts = new SimpleContainer(5) {
        @Override
        public void setChanged() {
            super.setChanged();
            if (loaded) {
                save();
            }
        }
    };
    private boolean loaded;
    /** The chassis's own hotbar slot, -1 for an offhand carry. */
    private final int heldSlot;

    /** The client side, from the open packet's hand flag. */
    public ChassisPartsMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The packet carries true for the main hand and false for the offhand. The held stack is
        // null here, so it is read from the player's hand.
        this(id, inventory, buf.readBoolean() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, null);
    }

    public ChassisPartsMenu(int id, Inventory inventory, InteractionHand hand, ItemStack held) {
        super(PartsContent.CHASSIS_MENU.get(), id);
        this.hand = hand;
        this.chassis = held != null ? held : inventory.player.getItemInHand(hand);
        // In the main hand, the chassis sits in the selected hotbar slot; in the offhand it sits
        // in no slot isHeld can match.
        this.heldSlot = hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : -1;
        List<ItemStack> stored = ChassisItem.parts(chassis);
        // ChassisItem.parts must give at least five entries, because indexes 0 to 4 are read
        // unchecked.
        for (int i = 0; i < 5; i++) {
            parts.setItem(i, stored.get(i));
        }
        // Set only after the slots are filled, so those setItem calls don't trigger save().
        loaded = true;
        for (int i = 0; i < 5; i++) {
            int slot = i;
            addSlot(new Slot(parts, i, PART_POS[i][0], PART_POS[i][1]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return ChassisItem.fits(slot, stack);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
    }

    private void save() {
        List<ItemStack> now = new ArrayList<>(5);
        for (int i = 0; i < 5; i++) {
            // Copies go to the item, so later edits to the slot stacks don't change the stored
            // list in place.
            now.add(parts.getItem(i).copy());
        }
        ChassisItem.setParts(chassis, now);
    }

    /** The chassis stack this screen edits. */
    public ItemStack chassis() {
        return chassis;
    }

    public ItemStack part(int slot) {
        return parts.getItem(slot);
    }

    private boolean isHeld(int menuSlot) {
        // Menu slots 0 to 4 are the part slots; only player-inventory slots can hold the carried
        // chassis.
        if (heldSlot < 0 || menuSlot < 5) {
            return false;
        }
        Slot s = slots.get(menuSlot);
        return s.container instanceof Inventory && s.getContainerSlot() == heldSlot;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput type, Player player) {
        if (slotId >= 0 && slotId < slots.size() && isHeld(slotId)) {
            return; // the carried chassis stays where it is
        }
        // Number-key and offhand swaps can't move the carried chassis either.
        if (type == ContainerInput.SWAP
                && (button == heldSlot || hand == InteractionHand.OFF_HAND && button == 40)) {
            return;
        }
        super.clicked(slotId, button, type, player);
    }

    @Override
    public boolean stillValid(Player player) {
        // Identity, not equality: the screen closes once the hand holds a different stack object,
        // even an equal one.
        return player.getItemInHand(hand) == chassis && ChassisItem.isChassis(chassis);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size() || isHeld(index)) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index < 5) {
            // Parts go to the player inventory, filled from the end, which puts the hotbar first.
            if (!moveItemStackTo(stack, 5, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Into the first free slot the part fits.
            boolean moved = false;
            for (int i = 0; i < 5 && !moved; i++) {
                // Each part slot holds one item (max stack 1), so only empty slots that accept
                // this part are tried.
                if (ChassisItem.fits(i, stack) && !slots.get(i).hasItem()) {
                    moved = moveItemStackTo(stack, i, i + 1, false);
                }
            }
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }
}
