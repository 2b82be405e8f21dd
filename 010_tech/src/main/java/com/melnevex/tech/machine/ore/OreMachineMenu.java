/*
 * Builds the screen container for an ore machine on both sides. The server passes the block
 * entity's live slot handler, synced data and position. The client decodes the family and tier
 * from the open payload and works on a placeholder handler and data until sync arrives. Menu index
 * 0 is the input, 1 the main output and 2 the byproduct output, which exists only for families
 * with byproducts; the 36 player inventory slots follow, so machineSlots marks the boundary that
 * shift-click relies on.
 */
package com.melnevex.tech.machine.ore;

import com.melnevex.core.tier.Tier;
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
 * Menu for {@link OreMachineBlockEntity}: the machine's {@link MachineSlots}, the player inventory
 * and the synced machine data.
 */
public final class OreMachineMenu extends AbstractContainerMenu {
    public static final int WIDTH = 256;
    public static final int HEIGHT = 196;

    /** The power-draw indicator. */
    public static final int POWER_X = 188;
    public static final int POWER_W = 58;

    /**
     * Pixel positions handed to each ResourceHandlerSlot; the byproduct slot shares the output
     * column at BYPRODUCT_Y, below the main output.
     */
    public static final int INPUT_X = 34;
    public static final int OUTPUT_X = 138;
    public static final int SLOT_Y = 54;
    public static final int BYPRODUCT_Y = 76;
    public static final int INVENTORY_Y = 112;

    /**
     * Indices into the synced ContainerData, each read by one accessor below; DATA_COUNT is one
     * past the last index and is the size the constructor checks.
     */
    public static final int PROGRESS = 0;
    public static final int STATUS = 1;
    public static final int DECIWATTS = 2;
    public static final int STORED_J = 3;
    public static final int CAPACITY_J = 4;
    public static final int SUPPLIED = 5;
    public static final int REBUILD_LEFT = 6;
    public static final int NEEDS = 7;

    public static final int BY_EVERY = 8;
    public static final int BY_COUNT = 9;
    public static final int TICKS_LEFT = 10;
    public static final int DATA_COUNT = 11;

    private final OreMachine machine;
    private final OreMachineTier tier;
    private final int machineSlots;

    /** Kept for {@code stillValid}'s identity check against whatever now sits at the block. */
    private final MachineSlots handler;

    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** Client side: family + tier from the open payload, fresh handler/data until sync lands. */
    public OreMachineMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so read(buf) consumes the block position and
        // family before buf.readVarInt() reads the tier. The position is discarded, so the client
        // menu has a null pos and NULL access.
        this(id, inv, read(buf), buf.readVarInt(), null, new SimpleContainerData(DATA_COUNT), null);
    }

    private static OreMachine read(RegistryFriendlyByteBuf buf) {
        buf.readBlockPos();
        // An out-of-range family index is clamped instead of throwing, e.g. -1 becomes the first
        // constant.
        return OreMachine.values()[Math.clamp(buf.readVarInt(), 0, OreMachine.values().length - 1)];
    }

    /** Clamps a raw tier number from the wire to a known tier. */
    private OreMachineMenu(int id, Inventory inv, OreMachine machine, int tierNumber,
            @Nullable MachineSlots slots, ContainerData data, @Nullable BlockPos pos) {
        this(id, inv, machine, Tier.clamp(tierNumber), slots, data, pos);
    }

    /** Server side: the anchor hands over its live, shared pieces. */
    public OreMachineMenu(int id, Inventory inv, OreMachine machine, Tier tier,
            @Nullable MachineSlots slots, ContainerData data, @Nullable BlockPos pos) {
        super(OreContent.MACHINE_MENU.get(), id);
        this.machine = machine;
        this.tier = OreMachineTier.of(machine, tier);
        this.data = data;
        // With no position, stillValid falls back to the default given to evaluate.
        this.access = pos == null
                ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(inv.player.level(), pos);

        // Fails fast if the supplied data holds fewer than DATA_COUNT values.
        checkContainerDataCount(data, DATA_COUNT);
        if (slots == null) {
            // Placeholder with a no-op change callback and three roles (input, output, output), so
            // handler index 2 exists even when no byproduct slot is added.
            slots = new MachineSlots(() -> {}, MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT,
                    MachineSlots.Role.OUTPUT);
        }
        this.handler = slots;

        addSlot(new ResourceHandlerSlot(slots, slots::set, 0, INPUT_X, SLOT_Y)); // the ore
        addSlot(new ResourceHandlerSlot(slots, slots::set, 1, OUTPUT_X, SLOT_Y)); // processed, taken out
        if (machine.byproducts()) {
            addSlot(new ResourceHandlerSlot(slots, slots::set, 2, OUTPUT_X, BYPRODUCT_Y));
        }
        // Read before the player slots are added, so this is 2 or 3.
        this.machineSlots = this.slots.size();

        // Player slots start at x 47 and INVENTORY_Y, after the machine slots in index order.
        addStandardInventorySlots(inv, 47, INVENTORY_Y);
        addDataSlots(data);
    }

    /** The family being shown. */
    public OreMachine machine() {
        return machine;
    }

    public OreMachineTier tier() {
        return tier;
    }

    /** How many slots the machine owns; the player's inventory slots follow them. */
    public int machineSlots() {
        return machineSlots;
    }

    public float progress() {
        // Progress is synced in thousandths: 500 gives 0.5, and anything above 1000 gives 1.
        return Math.clamp(data.get(PROGRESS) / 1000f, 0f, 1f);
    }

    public OreMachineBlockEntity.Status status() {
        OreMachineBlockEntity.Status[] all = OreMachineBlockEntity.Status.values();
        // The status ordinal is clamped, so a bad synced value maps to the first or last status
        // instead of throwing.
        return all[Math.clamp(data.get(STATUS), 0, all.length - 1)];
    }

    public float watts() {
        // Draw is synced in tenths of a watt: 125 gives 12.5 W.
        return data.get(DECIWATTS) / 10f;
    }

    public int storedJoules() {
        return data.get(STORED_J);
    }

    public int capacityJoules() {
        return data.get(CAPACITY_J);
    }

    public boolean supplied() {
        return data.get(SUPPLIED) != 0;
    }

    public int rebuildTicksLeft() {
        return data.get(REBUILD_LEFT);
    }

    public int needs() {
        return data.get(NEEDS);
    }

    public int byproductEvery() {
        return data.get(BY_EVERY);
    }

    public int byproductCount() {
        return data.get(BY_COUNT);
    }

    public int ticksLeft() {
        return data.get(TICKS_LEFT);
    }

    public ItemStack input() {
        // Reads menu slot 0, which is backed by handler index 0.
        return slots.get(0).getItem();
    }

    public ItemStack output() {
        return slots.get(1).getItem();
    }

    /**
     * Still valid only while the block entity there still owns the slots this menu was opened
     * against and the player is within reach.
     */
    @Override
    public boolean stillValid(Player player) {
        // The handler identity check closes the menu if the block entity was replaced or now holds
        // different slots. Reach is 64, which is 8 blocks squared, measured to the block centre.
        // With NULL access the default true is returned.
        return access.evaluate((level, pos) ->
                level.getBlockEntity(pos) instanceof OreMachineBlockEntity be
                        && be.slots() == handler
                        && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64,
                true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Out-of-range indices move nothing.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        // moveItemStackTo shrinks stack in place, so the copy records what the slot held before
        // the move.
        ItemStack copy = stack.copy();

        // Exclusive end of the player slots; e.g. with 3 machine slots the range is 3..38 and end
        // is 39.
        int end = machineSlots + 36;
        if (index < machineSlots) {
            // Searching in reverse fills from the end of the player range first.
            if (!moveItemStackTo(stack, machineSlots, end, true)) return ItemStack.EMPTY;
        } else if (slots.get(0).mayPlace(stack)) {
            // only what the input slot accepts is moved in
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else {
            // Player stacks that the input slot refuses stay where they are; output slots never
            // receive shift-clicks.
            return ItemStack.EMPTY;
        }

        // A fully moved stack clears the slot through setByPlayer; a partly moved one only marks
        // the slot changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }
}
