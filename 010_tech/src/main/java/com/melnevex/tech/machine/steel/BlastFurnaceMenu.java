/*
 * Connects the blast furnace hearth's three item slots and the player's inventory to a screen,
 * along with nine integers of furnace state carried as data slots. The server builds the menu
 * around the block entity's slot handler and data. The client reads the hearth position from the
 * opening buffer and fills a local placeholder through slot and data sync. Accessors turn the raw
 * integers into typed readings, and stillValid and quickMoveStack handle closing and shift-click
 * moves.
 */
package com.melnevex.tech.machine.steel;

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

/**
 * Menu of the blast furnace hearth: metal, coke and steel slots, the player's inventory, and the
 * furnace's state as data slots.
 */
public final class BlastFurnaceMenu extends AbstractContainerMenu {
    public static final int WIDTH = 256, HEIGHT = 196;
    // Screen-local layout, top-left origin.
    public static final int CHARGE_X = 34, METAL_Y = 46, COKE_Y = 72;
    public static final int STEEL_X = 138, STEEL_Y = 58;
    public static final int HEAT_X = 188, HEAT_W = 58;
    public static final int INVENTORY_Y = 112;

    /**
     * Indices into the ContainerData. DATA_COUNT is one past the highest index (TAPPED at 8), so a
     * new value needs both a fresh index and a larger count.
     */
    public static final int STATUS = 0, PROGRESS = 1, HEAT_C = 2, SETUP = 3;
    public static final int NEEDS_METAL = 4, NEEDS_COKE = 5, TICKS_LEFT = 6, MISSING = 7, TAPPED = 8;
    public static final int DATA_COUNT = 9;

    private final MachineSlots handler;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** Client side; the hearth's position comes from the buffer. */
    public BlastFurnaceMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Reads the position the server wrote when opening. Because no handler is passed, the
        // access stays NULL and the position plays no part in validity.
        this(id, inv, null, new SimpleContainerData(DATA_COUNT), buf.readBlockPos());
    }

    /** Server side, built from the live block entity. Without both a handler and a position,
     *  {@link #stillValid} always passes. */
    public BlastFurnaceMenu(int id, Inventory inv, @Nullable MachineSlots slots, ContainerData data, @Nullable BlockPos pos) {
        super(SteelContent.HEARTH_MENU.get(), id);
        this.data = data;
        this.access = pos != null && slots != null
            ? ContainerLevelAccess.create(inv.player.level(), pos)
            : ContainerLevelAccess.NULL;
        // Throws if the data holds fewer than DATA_COUNT values, so a short array fails here
        // rather than at a later index.
        checkContainerDataCount(data, DATA_COUNT);

        if (slots == null) {
            // Client-side placeholder; its contents arrive through slot sync.
            slots = new MachineSlots(() -> {},
                                     MachineSlots.Role.INPUT,
                                     MachineSlots.Role.FUEL,
                                     MachineSlots.Role.OUTPUT);
        }
        this.handler = slots;

        // Metal and coke in the left column, steel to the right.
        addSlot(new ResourceHandlerSlot(slots, slots::set, 0, CHARGE_X, METAL_Y));
        // Handler slots 0, 1 and 2 become menu slots 0, 1 and 2 in this order, and metal(), coke()
        // and quickMoveStack rely on that.
        addSlot(new ResourceHandlerSlot(slots, slots::set, 1, CHARGE_X, COKE_Y));
        addSlot(new ResourceHandlerSlot(slots, slots::set, 2, STEEL_X, STEEL_Y));

        // Adds 27 main and 9 hotbar slots at menu indices 3 to 38, which is the range
        // quickMoveStack moves into.
        addStandardInventorySlots(inv, 47, INVENTORY_Y);
        addDataSlots(data);
    }

    public BlastFurnaceBlockEntity.Status status() {
        BlastFurnaceBlockEntity.Status[] all = BlastFurnaceBlockEntity.Status.values();
        // Clamps bad values: a negative value reads as the first Status constant and one past the
        // end reads as the last, so a stray value never throws.
        return all[Math.clamp(data.get(STATUS), 0, all.length - 1)];
    }

    public float progress() {
        // Progress arrives in thousandths, so 500 gives 0.5 and 1500 clamps to 1.0.
        return Math.clamp(data.get(PROGRESS) / 1000f, 0f, 1f);
    }

    public int heat() {
        return data.get(HEAT_C);
    }

    public int setupBits() {
        return data.get(SETUP);
    }

    public int needsMetal() {
        return data.get(NEEDS_METAL);
    }

    public int needsCoke() {
        return data.get(NEEDS_COKE);
    }

    public int ticksLeft() {
        return data.get(TICKS_LEFT);
    }

    public int missing() {
        return data.get(MISSING);
    }

    public int tapped() {
        return data.get(TAPPED);
    }

    public ItemStack metal() {
        return slots.get(0).getItem();
    }

    public ItemStack coke() {
        return slots.get(1).getItem();
    }

    @Override
    public boolean stillValid(Player player) {
        // Passes while the block entity at the position is a hearth whose slots() is this exact
        // handler, and the player is within 8 blocks (64 squared) of its centre. A hearth broken
        // and replaced fails the identity test.
        return access.evaluate((level, pos) ->
            level.getBlockEntity(pos) instanceof BlastFurnaceBlockEntity be
                && be.slots() == handler
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64,
            true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // The hearth's slots are 0-2; the player's follow.
        if (index < 3) {
            // Hearth items go to the player inventory, trying slots from index 38 backwards. If
            // nothing moves, it returns EMPTY and leaves the slot as it was.
            if (!moveItemStackTo(stack, 3, 39, true)) return ItemStack.EMPTY;
        } else {
            // Into whichever charge will take it; steel has no way in.
            boolean moved = false;
            // Tries metal and then coke, stopping once the stack is used up. moved turns true if
            // either slot accepted part of the stack, so a partial transfer still counts.
            for (int i = 0; i < 2 && !stack.isEmpty(); i++) {
                if (slots.get(i).mayPlace(stack)) moved |= moveItemStackTo(stack, i, i + 1, false);
            }
            if (!moved) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}
